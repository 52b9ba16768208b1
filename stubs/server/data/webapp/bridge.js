// The app's bridge: a page posts notices to androidjsbridge; the app answers through jsBridge.trigger.
var jsBridge = {
	device: null,
	handlers: {},
	setDevice: function (device) { this.device = device; },
	on: function (name, handler) { this.handlers[name] = handler; },
	post: function (name, message) { androidjsbridge.postNotification(name, typeof message == 'string' ? message : JSON.stringify(message)); },
	trigger: function (name, data) { if (this.handlers[name]) this.handlers[name](data.message); }
};
window.onload = function () { location.href = 'jsbridge://NotificationReady'; };
