package cordova.bg.geolocation
