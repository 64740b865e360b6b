var exec = require('cordova/exec');

var handlers = {};

module.exports = {
    configure: function (settings, success, failure) {
        exec(success, failure, 'BackgroundGeolocation', 'configure', [settings]);
    },
    start: function (success, failure) {
        exec(success, failure, 'BackgroundGeolocation', 'start', []);
    },
    stop: function (success, failure) {
        exec(success, failure, 'BackgroundGeolocation', 'stop', []);
    },
    // event is 'location' or 'background'.
    on: function (event, handler) {
        (handlers[event] = handlers[event] || []).push(handler);
    },
    // The plugin calls this with the event's name and its data as JSON text.
    fireEvent: function (event, info) {
        var data = JSON.parse(info);
        (handlers[event] || []).forEach(function (handler) {
            handler(data);
        });
    }
};
