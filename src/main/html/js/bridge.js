/*
 * The page side of the app's JS bridge (bridge/JSBridgeDispatcher, bridge/JsCall).
 * A native call is prompt("<class> <method>?<json args>") and the prompt's value is its result;
 * async results come back as JSBridge.onCallback(id, data), events as JSBridge.onEvent(name, args).
 */
var JSBridge = (function () {
	var callbacks = {};
	var handlers = {};
	var nextId = 1;

	function callNative(cls, method, args) {
		return prompt(cls + ' ' + method + (args ? '?' + JSON.stringify(args) : ''));
	}

	function call(method, args) {
		return callNative('BrivoViaClient', method, args);
	}

	function callAsync(method, args, fn) {
		var id = nextId++;
		callbacks[id] = fn;
		args.callbackId = id;
		call(method, args);
	}

	// POSTs data to <api host><path> through DataApi; fn gets the raw reply, or null on failure.
	function post(path, data, fn) {
		var host = call('getConfig', {key: 'h5_api_server'});
		callAsync('DataApi', {url: host + path, data: data}, function (r) {
			fn(r && !(r.state && r.state.code != 2000000) ? r : null);
		});
	}

	return {
		callNative: callNative,
		call: call,
		callAsync: callAsync,

		onCallback: function (id, data) {
			var fn = callbacks[id];
			delete callbacks[id];
			if (fn) {
				fn(data);
			}
		},

		on: function (type, fn) {
			handlers[type] = fn;
			call('registerEvent', {type: type});
		},

		onEvent: function (type, args) {
			if (handlers[type]) {
				handlers[type](args);
			}
		},

		// The "data" of a new-API module (/api/<module>), or null.
		api: function (module, data, fn) {
			post('/api/' + module, data, function (r) {
				fn(r ? r.data : null);
			});
		},

		// The items of the first block of a /tclient.html catalogue reply, or null.
		catalogue: function (key, params, fn) {
			post('/tclient.html?platform=apad&key=' + key + '&params=' + encodeURIComponent(params), {}, function (r) {
				var col = r && r.column_ary ? r.column_ary[0] : null;
				var frag = col ? col.data_frag : null;
				fn(typeof frag == 'string' ? JSON.parse(frag) : frag);
			});
		},

		query: function (name) {
			var m = new RegExp('[?&]' + name + '=([^&#]*)').exec(location.search);
			return m ? decodeURIComponent(m[1]) : null;
		},

		// Tells the native view the page is shown (1) or failed (-1).
		done: function (ok) {
			call('setWebViewState', {state: ok ? 1 : -1});
		},

		// Opens a page (path relative to the html folder) beside the list in the dual view, or in
		// place where the app shows a single view (a narrow portrait screen, as NewsPageAction decides).
		openDetail: function (url, params) {
			var single = call('getEnv', {key: 'isportraitscreen'}) == 'true'
					&& call('getEnv', {key: 'iswidescreen'}) == 'true';
			if (single) {
				var q = [];
				for (var k in params) {
					q.push(k + '=' + encodeURIComponent(params[k]));
				}
				call('openWindow', {url: url + '?' + q.join('&'), target: 'self'});
			} else {
				call('openWindow', {url: url, target: 'detail', params: params});
			}
		},

		text: function (id, value) {
			document.getElementById(id).textContent = value == null ? '' : value;
		},

		// Fills the list element id with one line per item; a click on a line calls click(item).
		list: function (id, items, label, click) {
			var ul = document.getElementById(id);
			ul.innerHTML = '';
			(items || []).forEach(function (item) {
				var li = document.createElement('li');
				li.textContent = label(item);
				if (click) {
					li.onclick = function () {
						click(item);
					};
				}
				ul.appendChild(li);
			});
		}
	};
})();
