// Stand-in for the YiDa (DingTalk low-code) form API, for running and testing this service without
// DingTalk. It is not YiDa: it keeps records in memory and answers the calls YDClient makes, as
// ../shared/yida-protocol.md describes. Start: node stubs/yida-server.js [port] (8090 by default).
'use strict';
const http = require('http');
const crypto = require('crypto');

const tokens = new Set();
const records = new Map(); // formInstanceId -> {formUuid, formData}, in creation order
let lastId = 0;

class Answer extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function parse(text) {
  try {
    const value = JSON.parse(text);
    if (value && typeof value === 'object' && !Array.isArray(value)) return value;
  } catch (e) {
    // answered below
  }
  throw new Answer(400, 'not a JSON object: ' + text);
}

function find(id) {
  if (!records.has(id)) throw new Answer(404, 'no form instance ' + id);
  return records.get(id);
}

function asText(value) {
  return typeof value === 'string' ? value : JSON.stringify(value);
}

function matches(formData, search) {
  return Object.entries(search).every(([key, wanted]) => {
    const stored = formData[key];
    if (Array.isArray(wanted) && wanted.length === 2 && wanted.every((v) => typeof v === 'number')) {
      return typeof stored === 'number' && stored >= wanted[0] && stored <= wanted[1];
    }
    return asText(stored) === asText(wanted);
  });
}

function search(body) {
  if (!body.formUuid) throw new Answer(400, 'formUuid is required');
  const criteria = body.searchFieldJson ? parse(body.searchFieldJson) : {};
  const currentPage = Number(body.currentPage) || 1;
  const pageSize = Math.min(Number(body.pageSize) || 10, 100);
  const hits = [...records]
    .filter(([, r]) => r.formUuid === body.formUuid && matches(r.formData, criteria))
    .map(([formInstanceId, r]) => ({ formInstanceId, formUuid: r.formUuid, formData: r.formData }));
  return { currentPage, totalCount: hits.length, data: hits.slice((currentPage - 1) * pageSize, currentPage * pageSize) };
}

function route(method, url, body) {
  const path = url.pathname;
  const query = Object.fromEntries(url.searchParams);
  if (method === 'POST' && path === '/v1.0/oauth2/accessToken') {
    const accessToken = crypto.randomBytes(16).toString('hex');
    tokens.add(accessToken);
    return { accessToken, expireIn: 7200 };
  }
  if (method === 'POST' && path === '/v1.0/yida/forms/instances/search') return search(body());
  if (method === 'POST' && path === '/v1.0/yida/forms/instances') {
    const { formUuid, formDataJson } = body();
    if (!formUuid) throw new Answer(400, 'formUuid is required');
    const formInstanceId = 'FINST-' + ++lastId;
    records.set(formInstanceId, { formUuid, formData: parse(formDataJson) });
    return { result: formInstanceId };
  }
  if (method === 'PUT' && path === '/v1.0/yida/forms/instances') {
    const { formInstanceId, updateFormDataJson } = body();
    Object.assign(find(formInstanceId).formData, parse(updateFormDataJson));
    return {};
  }
  if (method === 'DELETE' && path === '/v1.0/yida/forms/instances') {
    find(query.formInstanceId);
    records.delete(query.formInstanceId);
    return {};
  }
  const instance = path.match(/^\/v1\.0\/yida\/forms\/instances\/([^/]+)$/);
  if (method === 'GET' && instance) {
    const formInstId = decodeURIComponent(instance[1]);
    const { formUuid, formData } = find(formInstId);
    return { formInstId, formUuid, formData };
  }
  if (method === 'GET' && /^\/v1\.0\/yida\/apps\/temporaryUrls\/[^/]+$/.test(path)) {
    const temporary = new URL(query.fileUrl);
    temporary.searchParams.set('expires', String(Date.now() + Number(query.timeout)));
    temporary.searchParams.set('signature', crypto.randomBytes(16).toString('hex'));
    return { result: temporary.toString() };
  }
  throw new Answer(404, 'no such call: ' + method + ' ' + path);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    let status = 200;
    let answer;
    try {
      const url = new URL(req.url, 'http://localhost');
      if (url.pathname !== '/v1.0/oauth2/accessToken' && !tokens.has(req.headers['x-acs-dingtalk-access-token'])) {
        throw new Answer(401, 'missing or unknown access token');
      }
      answer = route(req.method, url, () => parse(Buffer.concat(chunks).toString('utf8')));
    } catch (e) {
      status = e.status || 500;
      answer = { code: String(status), message: e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
});

const port = Number(process.argv[2] || 8090);
server.listen(port, '127.0.0.1', () => console.log('YiDa stand-in listening on port ' + port));
