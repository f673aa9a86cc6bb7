#!/usr/bin/env node
/*
 * Stand-in for an Appium server and the phone or simulator behind it, for the library's tests: not
 * Appium and not a device. It serves, under /wd/hub, the WebDriver and Appium calls the library
 * makes over a small fake app screen described by a JSON file (the "app" capability, else app.json
 * beside this script): elements with ids, names, texts, labels and bounds [x, y, width, height].
 * Typing sets an element's text; a tap at a point clicks the element under it; clicking an element
 * with "shows" writes a text (with ${id} replaced by that element's text) into another element;
 * clicking an editable element shows the keyboard and hide_keyboard hides it; a vertical swipe
 * scrolls the elements that are not "fixed"; finds see only what lies on the window; key codes
 * are recorded. GET /state tells what it holds and recorded in the last session, and whether
 * each session came over TLS (for tests).
 * Usage: node stubs/appium/server.js --address 127.0.0.1 --port 4723 [--https-port P --pfx F --passphrase S]
 * [other Appium arguments]
 * It prints one line per command: the request and what it did (tap at x,y on which element, swipe
 * from where to where, key code).
 */
'use strict';
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');

const args = {};
for (let i = 2; i < process.argv.length; i++) {
	if (process.argv[i].startsWith('--')) args[process.argv[i].slice(2)] = process.argv[i + 1] && !process.argv[i + 1].startsWith('--') ? process.argv[++i] : true;
}
const address = args.address || '127.0.0.1';
const port = Number(args.port || 4723);
const W3C = 'element-6066-11e4-a52f-4a26a8ff0bee';
const KEYS = {3: 'HOME', 4: 'BACK', 66: 'ENTER', 67: 'DEL'};
// A one-pixel PNG: the fake screen is not rendered.
const PNG = 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==';

let app = null;
let sessionId = null;
const state = {sessions: [], keys: [], taps: [], swipes: [], keyboard: false};
// What the command in hand did, printed with it on one line.
let notes = [];

function log(note) {
	notes.push(note);
}

function send(res, status, value) {
	const text = JSON.stringify({value});
	res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text)});
	res.end(text);
}

function fail(res, status, error, message) {
	send(res, status, {error, message});
}

function load(caps) {
	const file = caps.app && fs.existsSync(caps.app) ? caps.app : path.join(__dirname, 'app.json');
	const screen = JSON.parse(fs.readFileSync(file, 'utf8'));
	screen.elements.forEach((e, i) => { e.ref = 'el-' + i; e.text = e.text || ''; });
	return screen;
}

function onWindow(e) {
	const [x, y, w, h] = e.bounds;
	return !e.hidden && x + w > 0 && y + h > 0 && x < app.window.width && y < app.window.height;
}

function attribute(e, name) {
	const aliases = {'resource-id': 'id', 'content-desc': 'name', className: 'class', value: 'text'};
	if (name === 'enabled' || name === 'displayed') return String(name === 'enabled' ? e.enabled !== false : onWindow(e));
	const value = e[aliases[name] || name];
	return value === undefined ? null : String(value);
}

// The xpath forms the library's patterns produce: //tag, //tag[@a = 'v'], [contains(text(),'v')],
// [contains(@a,'v')].
function xpath(expression) {
	const m = expression.match(/^\.?\/\/([\w.*]+)(?:\[(?:@([\w-]+)\s*=\s*'([^']*)'|contains\((?:text\(\)|@([\w-]+))\s*,\s*'([^']*)'\))\])?$/);
	if (!m) return null;
	return (e) => (m[1] === '*' || e.class === m[1])
		&& (m[2] === undefined || attribute(e, m[2]) === m[3])
		&& (m[5] === undefined || (attribute(e, m[4] || 'text') || '').includes(m[5]));
}

function matcher(using, value) {
	switch (using) {
		case 'id': return (e) => e.id === value || (e.id && value.endsWith(':id/' + e.id));
		case 'accessibility id': return (e) => e.id === value || e.name === value;
		case 'name': return (e) => e.name === value;
		case 'class name': return (e) => e.class === value;
		case 'link text': return (e) => e.text === value;
		case 'xpath': return xpath(value);
		default: return null;
	}
}

function inside(outer, e) {
	const [x, y, w, h] = outer.bounds;
	return e !== outer && e.bounds[0] >= x && e.bounds[1] >= y && e.bounds[0] + e.bounds[2] <= x + w && e.bounds[1] + e.bounds[3] <= y + h;
}

function element(ref) {
	return app.elements.find((e) => e.ref === ref);
}

function at(x, y) {
	const under = app.elements.filter((e) => onWindow(e) && x >= e.bounds[0] && y >= e.bounds[1] && x < e.bounds[0] + e.bounds[2] && y < e.bounds[1] + e.bounds[3]);
	return under[under.length - 1];
}

function click(e) {
	log('click on ' + e.ref + ' [' + (e.id || e.name || e.text) + ']');
	if (e.editable) {
		state.keyboard = true;
		app.focused = e;
	}
	if (e.shows) {
		const target = app.elements.find((t) => t.id === e.shows.id);
		target.text = e.shows.text.replace(/\$\{(\w+)\}/g, (all, id) => (app.elements.find((t) => t.id === id) || {text: ''}).text);
		target.hidden = false;
	}
}

function tap(x, y, held) {
	const e = at(x, y);
	log('tap at ' + x + ',' + y + ' on ' + (e ? e.ref + ' [' + (e.id || e.name || e.text) + ']' : 'nothing'));
	state.taps.push({x, y, on: e ? e.id || e.name : null, held});
	if (e) click(e);
}

function swipe(from, to) {
	log('swipe from ' + from.x + ',' + from.y + ' to ' + to.x + ',' + to.y);
	state.swipes.push({from, to});
	const dy = to.y - from.y;
	app.elements.filter((e) => !e.fixed).forEach((e) => { e.bounds[1] += dy; });
}

// Touch actions: a press (or long press) and a release at the same place is a tap (a long press
// records its duration as held); with a move between them, a swipe.
function touch(actions) {
	let start = null;
	let current = null;
	let moved = false;
	let held;
	for (const action of actions) {
		const o = action.options || {};
		const point = o.element ? center(element(o.element.ELEMENT || o.element[W3C] || o.element)) : {x: o.x, y: o.y};
		if (action.action === 'tap') tap(point.x, point.y);
		if (action.action === 'press' || action.action === 'longPress') { start = current = point; moved = false; held = o.duration; }
		if (action.action === 'moveTo') { current = point; moved = true; }
		if (action.action === 'release' && start) {
			if (moved) swipe(start, current); else tap(start.x, start.y, held);
			start = null;
		}
	}
	if (start) tap(start.x, start.y, held);
}

function center(e) {
	return {x: e.bounds[0] + Math.floor(e.bounds[2] / 2), y: e.bounds[1] + Math.floor(e.bounds[3] / 2)};
}

// W3C actions: pointer sequences become touch actions; key sequences type into the focused
// element.
function actions(sequences) {
	for (const sequence of sequences) {
		if (sequence.type === 'pointer') {
			touch(sequence.actions.map((a) => a.type === 'pointerMove' ? {action: 'moveTo', options: {x: a.x, y: a.y}}
				: a.type === 'pointerDown' ? {action: 'press', options: {}} : a.type === 'pointerUp' ? {action: 'release'} : {action: 'wait'})
				.reduce((list, a) => {
					if (a.action === 'press' && list.length && list[list.length - 1].action === 'moveTo') a.options = list.pop().options;
					return list.concat([a]);
				}, []));
		} else if (sequence.type === 'key') {
			type(sequence.actions.filter((a) => a.type === 'keyDown').map((a) => a.value).join(''));
		}
	}
}

function type(text) {
	const e = app.focused;
	if (text === '\uE006' || text === '\uE007') {
		log('key RETURN');
		state.keys.push('RETURN');
		return;
	}
	log('type [' + text + '] into ' + (e ? e.ref : 'nothing'));
	if (e) e.text += text;
}

function found(e) {
	return {ELEMENT: e.ref, [W3C]: e.ref};
}

function find(res, body, scope, many) {
	const match = matcher(body.using, body.value);
	if (!match) return fail(res, 400, 'invalid selector', 'unsupported locator ' + body.using + ' ' + body.value);
	const list = app.elements.filter((e) => onWindow(e) && (!scope || inside(scope, e)) && match(e));
	log('find ' + (many ? 'elements' : 'element') + ' ' + body.using + ' [' + body.value + '] -> ' + list.map((e) => e.ref).join(','));
	if (many) return send(res, 200, list.map(found));
	if (!list.length) return fail(res, 404, 'no such element', 'no element for ' + body.using + ' ' + body.value);
	send(res, 200, found(list[0]));
}

function route(req, res, body) {
	const url = req.url.replace(/^\/wd\/hub/, '').replace(/\?.*$/, '');
	if (url === '/status') return send(res, 200, {ready: true, message: 'stand-in ready', build: {version: 'stand-in'}});
	if (url === '/state') return send(res, 200, Object.assign({app}, state));
	if (req.method === 'POST' && url === '/session') {
		const caps = Object.assign({}, body.desiredCapabilities || {}, (body.capabilities || {}).alwaysMatch || {}, ((body.capabilities || {}).firstMatch || [])[0] || {});
		Object.keys(caps).filter((k) => k.startsWith('appium:')).forEach((k) => { caps[k.slice(7)] = caps[k]; delete caps[k]; });
		app = load(caps);
		sessionId = 'stand-in-' + (state.sessions.length + 1);
		Object.assign(state, {keys: [], taps: [], swipes: [], keyboard: false});
		state.sessions.push({id: sessionId, capabilities: caps, secure: !!req.socket.encrypted});
		log('new session ' + sessionId + ' capabilities ' + JSON.stringify(caps));
		return send(res, 200, {sessionId, capabilities: Object.assign({platformName: caps.platformName || 'Android'}, caps)});
	}
	const m = url.match(/^\/session\/([^/]+)(\/.*)?$/);
	if (!m || !app || m[1] !== sessionId) return fail(res, 404, 'invalid session id', 'no session ' + (m ? m[1] : url));
	const command = m[2] || '';
	if (req.method === 'DELETE' && command === '') {
		log('delete session ' + sessionId);
		app = null;
		return send(res, 200, null);
	}
	const e = command.match(/^\/(?:appium\/)?element\/([^/]+)(\/.*)?$/);
	if (e && e[1] !== 'active') {
		const target = element(e[1]);
		if (!target) return fail(res, 404, 'no such element', 'no element ' + e[1]);
		const sub = e[2] || '';
		if (sub === '/element' || sub === '/elements') return find(res, body, target, sub === '/elements');
		if (sub === '/click') { click(target); return send(res, 200, null); }
		if (sub === '/value' || sub === '/replace_value') {
			const text = body.text !== undefined ? body.text : [].concat(body.value).join('');
			if (sub === '/replace_value') target.text = '';
			app.focused = target;
			type(text);
			return send(res, 200, null);
		}
		if (sub === '/clear') { target.text = ''; log('clear ' + target.ref); return send(res, 200, null); }
		if (sub === '/text') return send(res, 200, target.text);
		if (sub.startsWith('/attribute/')) return send(res, 200, attribute(target, decodeURIComponent(sub.slice(11))));
		if (sub === '/displayed') return send(res, 200, onWindow(target));
		if (sub === '/enabled') return send(res, 200, target.enabled !== false);
		if (sub === '/selected') return send(res, 200, !!target.selected);
		const [x, y, width, height] = target.bounds;
		if (sub === '/rect') return send(res, 200, {x, y, width, height});
		if (sub === '/location' || sub === '/location_in_view') return send(res, 200, {x, y});
		if (sub === '/size') return send(res, 200, {width, height});
	}
	if (command === '/element' || command === '/elements') return find(res, body, null, command === '/elements');
	if (command === '/timeouts' || command === '/timeouts/implicit_wait') return send(res, 200, null);
	if (command === '/window/rect' || /^\/window\/[^/]+\/size$/.test(command) || command === '/window/size') {
		return send(res, 200, {x: 0, y: 0, width: app.window.width, height: app.window.height});
	}
	if (command === '/screenshot') return send(res, 200, PNG);
	if (command === '/appium/device/is_keyboard_shown') return send(res, 200, state.keyboard);
	if (command === '/appium/device/hide_keyboard') {
		log('hide keyboard');
		state.keyboard = false;
		return send(res, 200, null);
	}
	if (command === '/appium/device/press_keycode' || command === '/appium/device/long_press_keycode') {
		const name = KEYS[body.keycode] || String(body.keycode);
		log('key code ' + body.keycode + ' (' + name + ')');
		state.keys.push(name);
		return send(res, 200, null);
	}
	if (command === '/touch/perform') { touch(body.actions || []); return send(res, 200, null); }
	if (command === '/actions') { actions(body.actions || []); return send(res, 200, null); }
	if (command === '/keys') { type([].concat(body.value).join('')); return send(res, 200, null); }
	log('unknown command ' + req.method + ' ' + command);
	fail(res, 404, 'unknown command', req.method + ' ' + command);
}

function serve(req, res) {
	const chunks = [];
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		notes = [];
		try {
			route(req, res, chunks.length ? JSON.parse(Buffer.concat(chunks).toString()) : {});
		} catch (error) {
			log(error.message);
			fail(res, error instanceof SyntaxError ? 400 : 500, error instanceof SyntaxError ? 'invalid argument' : 'unknown error', error.message);
		}
		console.log(req.method + ' ' + req.url + (notes.length ? ': ' + notes.join('; ') : ''));
	});
}

http.createServer(serve).listen(port, address, () => console.log('appium stand-in listening on ' + address + ':' + port));
// With --https-port, --pfx (a PKCS#12 key and certificate) and --passphrase, the same stand-in
// also answers HTTPS on that port.
if (args['https-port']) {
	https.createServer({pfx: fs.readFileSync(args.pfx), passphrase: args.passphrase}, serve)
		.listen(Number(args['https-port']), address, () => console.log('appium stand-in listening for HTTPS on ' + address + ':' + args['https-port']));
}
