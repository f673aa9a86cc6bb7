#!/usr/bin/env node
/*
 * Stand-in for Sauce Labs, for the library's tests: not Sauce Labs and not a rebuild of it.
 * Sauce Labs is a cloud that commands browsers; here /wd/hub hands each WebDriver call to a local
 * chromedriver, remembering each new session's name, build and tunnel capabilities, and the REST
 * calls SauceREST makes are answered from what it remembered:
 *   GET /rest/v1/{user}/builds/{build}  the build of that name with its id and jobs (404 if unseen)
 *   PUT /rest/v1/{user}/jobs/{id}       records {"passed": true|false} for that job
 *   GET /rest/v1/{user}/jobs/{id}       what it holds for that job
 * Usage: node stubs/saucelabs/sauce-stub.js --port P --chromedriver http://127.0.0.1:C
 * It listens on 127.0.0.1 and prints one line per call.
 */
'use strict';
const http = require('http');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const port = Number(args.port || 4445);
const chromedriver = new URL(args.chromedriver || 'http://127.0.0.1:9515');

const jobs = {};   // session id -> {id, name, build, tunnelIdentifier, parentTunnel, passed}
const builds = {}; // build name -> {id, name, jobs: [session id]}
const REMEMBERED = ['name', 'build', 'tunnelIdentifier', 'parentTunnel'];

function send(res, status, body) {
	const text = JSON.stringify(body);
	res.writeHead(status, {'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text)});
	res.end(text);
}

// The capabilities of a new session in either protocol, with the Sauce Labs ones taken out, since
// chromedriver refuses capabilities it does not know in the W3C form.
function takeSauceCapabilities(payload) {
	const found = {};
	const sets = [payload.desiredCapabilities, payload.capabilities && payload.capabilities.alwaysMatch]
		.concat((payload.capabilities && payload.capabilities.firstMatch) || []);
	for (const caps of sets.filter(Boolean)) {
		for (const key of REMEMBERED) {
			if (caps[key] !== undefined) {
				if (found[key] === undefined) found[key] = caps[key];
				delete caps[key];
			}
		}
	}
	return found;
}

function forward(req, res, body) {
	const path = req.url.replace(/^\/wd\/hub/, '') || '/';
	let payload = null;
	let sauce = null;
	if (req.method === 'POST' && path === '/session') {
		payload = JSON.parse(body || '{}');
		sauce = takeSauceCapabilities(payload);
		body = JSON.stringify(payload);
	}
	const headers = {'Content-Type': 'application/json'};
	if (body) headers['Content-Length'] = Buffer.byteLength(body);
	const out = http.request({host: chromedriver.hostname, port: chromedriver.port, method: req.method, path, headers}, (answer) => {
		const chunks = [];
		answer.on('data', (c) => chunks.push(c));
		answer.on('end', () => {
			const text = Buffer.concat(chunks).toString();
			if (sauce) {
				let parsed = {};
				try { parsed = JSON.parse(text); } catch (e) { /* not JSON: no session */ }
				const id = parsed.sessionId || (parsed.value && parsed.value.sessionId);
				if (id) {
					jobs[id] = Object.assign({id, passed: null}, sauce);
					const name = String(sauce.build);
					builds[name] = builds[name] || {id: 'build-' + (Object.keys(builds).length + 1), name, jobs: []};
					builds[name].jobs.push(id);
				}
				console.log(req.method + ' ' + req.url + ' -> session ' + id + ' name [' + sauce.name + '] build [' + sauce.build + '] tunnel [' + sauce.tunnelIdentifier + '] parent [' + sauce.parentTunnel + ']');
			}
			res.writeHead(answer.statusCode, {'Content-Type': 'application/json'});
			res.end(text);
		});
	});
	out.on('error', (e) => {
		if (sauce) console.log(req.method + ' ' + req.url + ' -> chromedriver: ' + e.message);
		send(res, 500, {value: {error: 'unknown error', message: 'chromedriver: ' + e.message}});
	});
	out.end(body);
}

function rest(req, res, body) {
	const build = req.url.match(/^\/rest\/v1\/([^/]+)\/builds\/([^/?]+)/);
	const job = req.url.match(/^\/rest\/v1\/([^/]+)\/jobs\/([^/?]+)/);
	if (build && req.method === 'GET') {
		const found = builds[decodeURIComponent(build[2])];
		if (!found) return send(res, 404, {message: 'build not found'});
		return send(res, 200, Object.assign({}, found, {jobs: found.jobs.map((id) => jobs[id])}));
	}
	if (job && jobs[job[2]] && req.method === 'PUT') {
		const update = JSON.parse(body || '{}');
		if (update.passed !== undefined) jobs[job[2]].passed = update.passed;
		return send(res, 200, jobs[job[2]]);
	}
	if (job && jobs[job[2]] && req.method === 'GET') return send(res, 200, jobs[job[2]]);
	send(res, 404, {message: 'not found'});
}

http.createServer((req, res) => {
	const chunks = [];
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		const body = Buffer.concat(chunks).toString();
		// A new session is printed once chromedriver has answered, with what was remembered.
		if (!(req.method === 'POST' && req.url === '/wd/hub/session')) console.log(req.method + ' ' + req.url + (req.url.startsWith('/rest/') && body ? ' ' + body : ''));
		if (req.url.startsWith('/wd/hub')) return forward(req, res, body);
		if (req.url.startsWith('/rest/')) return rest(req, res, body);
		send(res, 404, {message: 'not found'});
	});
}).listen(port, '127.0.0.1', () => console.log('saucelabs stand-in on 127.0.0.1:' + port + ' -> chromedriver ' + chromedriver.href));
