// The assistant's scripts (src/main/assets) on the Radikal stand-in's pages in jsdom, stepped as
// RadikalAssistantActivity steps them.
const test = require('node:test');
const assert = require('node:assert');
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');
const createHandler = require('../../../stubs/radikal');

const read = (file) => fs.readFileSync(path.join(__dirname, '../../..', file), 'utf8');
const registrations = JSON.parse(read('stubs/backend-data.json')).registrations;
const account = JSON.parse(read('stubs/radikal-data.json')).accounts[0];
const SHOP = 'https://esp.radikalplayers.com/shop/index.php?type_id=5';

// A browser on the stand-in with its cookies, redirects, and the navigation of links and forms,
// which jsdom leaves to its user.
async function browser() {
  const server = http.createServer(createHandler());
  await new Promise((resolve) => server.listen(0, '127.0.0.1', resolve));
  server.unref();
  const cookies = {};
  const request = (method, url, body) => new Promise((resolve, reject) => {
    const target = new URL(url);
    const headers = { Cookie: Object.entries(cookies).map((c) => c.join('=')).join('; '), 'Content-Type': 'application/x-www-form-urlencoded' };
    http.request({ host: '127.0.0.1', port: server.address().port, method, path: target.pathname + target.search, headers }, (res) => {
      (res.headers['set-cookie'] || []).forEach((c) => { const pair = c.split(';')[0].split('='); cookies[pair[0]] = pair[1]; });
      let html = '';
      res.on('data', (chunk) => { html += chunk; });
      res.on('end', () => resolve(res.statusCode === 302 ? request('GET', new URL(res.headers.location, url).href) : { url, html }));
    }).on('error', reject).end(body || '');
  });
  const open = async (method, url, body) => {
    const page = await request(method, url, body);
    const dom = new JSDOM(page.html, { url: page.url, runScripts: 'outside-only' });
    const document = dom.window.document;
    document.addEventListener('click', (event) => {
      const link = event.target.closest('a[href]');
      if (link) { event.preventDefault(); dom.next = ['GET', link.href]; }
    });
    document.addEventListener('submit', (event) => {
      event.preventDefault();
      dom.next = [event.target.method.toUpperCase(), event.target.action, new URLSearchParams([...new dom.window.FormData(event.target)]).toString()];
    });
    return dom;
  };
  return open;
}

const step = (dom, batch, values) => dom.window.eval(`radikalCheckoutStep(${JSON.stringify(values)}, ${batch ? 'radikalBatchStep' : 'radikalPreparationStep'}(${JSON.stringify(values)}));`);

// Steps the scripts as the activity does, from the shop's list until PayPal, review or stop; the
// claim is granted or refused as `claim` says, and the user accepts the sale terms.
async function assist(preparation, batch, claim) {
  const open = await browser();
  const scripts = read('src/main/assets/radikal-assistant.js') + (batch ? read('src/main/assets/radikal-batch.js') : '') + read('src/main/assets/radikal-checkout.js');
  const s = { phase: 'start', addAllowed: false, createdCart: false, claimChecked: false, batchAdded: 0, batchAwaiting: false, batchLineIndex: 0 };
  const login = read('src/main/assets/radikal-login.js');
  const stages = [];
  let dom = await open('GET', SHOP);
  dom.window.eval(scripts);
  for (let n = 0; n < 100; n++) {
    if (s.phase === 'selected' && !s.claimChecked) {
      s.claimChecked = true;
      s.addAllowed = claim;
      if (!claim) return { stages, dom, open };
      continue;
    }
    const values = { ...preparation, phase: s.phase, addAllowed: s.addAllowed, createdCart: s.createdCart, claimPending: !s.claimChecked && !s.createdCart,
      ownerPermissionAuthorized: true, checkoutAuthorized: true, checkoutSessionId: 'session-1', batchAdded: s.batchAdded, batchAwaiting: s.batchAwaiting, batchLineIndex: s.batchLineIndex };
    if (s.phase === 'selected') Object.assign(s, { addAllowed: false, phase: 'added', createdCart: true }, batch ? { batchAdded: s.batchAdded + 1, batchAwaiting: true } : {});
    const action = step(dom, batch, values);
    stages.push(action.stage);
    s.phase = action.stage;
    if (['paypal', 'review', 'stop'].includes(action.stage)) return { stages, action };
    if (action.stage === 'batch-confirmed') Object.assign(s, { batchAwaiting: false, addAllowed: s.claimChecked });
    if (action.stage === 'batch-line-complete') s.batchLineIndex++;
    if (['added', 'cart'].includes(action.stage)) s.addAllowed = false;
    if (action.stage === 'login' && dom.window.eval(login + '\nradikalLoginState();') === 'ready') dom.window.eval(`radikalSavedLogin(${JSON.stringify(account)});`);
    if (action.stage === 'checkout-terms') dom.window.document.querySelector('#terms').checked = true;
    const next = action.stage === 'shop' ? ['GET', SHOP] : dom.next;
    if (next) {
      dom = await open(...next);
      dom.window.eval(scripts);
    }
  }
  throw new Error('No end: ' + stages.join(' '));
}

const PAYPAL = /^https:\/\/www\.paypal\.com\/cgi-bin\/webscr\?cmd=_ap-payment&paykey=AP-[A-Z0-9]+$/;
const count = (stages, stage) => stages.filter((s) => s === stage).length;

test('one registration goes from sign-in to PayPal, added once', async () => {
  const { stages, action } = await assist(registrations[1], false, true);
  assert.deepStrictEqual(stages.slice(0, 2), ['login', 'tournament']);
  assert.strictEqual(count(stages, 'added'), 1);
  assert.ok(stages.includes('checkout-terms'));
  assert.strictEqual(action.stage, 'paypal');
  assert.match(action.url, PAYPAL);
});

test('a batch goes into one cart line by line, then to PayPal', async () => {
  const batch = [registrations[0], registrations[2], registrations[3]];
  const { stages, action } = await assist({ registrations: batch }, true, true);
  assert.strictEqual(count(stages, 'added'), 3);
  assert.strictEqual(count(stages, 'batch-confirmed'), 3);
  assert.strictEqual(count(stages, 'batch-line-complete'), 3);
  assert.strictEqual(action.stage, 'paypal');
  assert.match(action.url, PAYPAL);
});

test('nothing is added to the cart without addAllowed', async () => {
  const { stages, dom, open } = await assist(registrations[0], false, false);
  assert.strictEqual(stages[stages.length - 1], 'selected');
  for (const phase of ['selected', 'member']) {
    const action = step(dom, false, { ...registrations[0], phase, addAllowed: phase !== 'selected', createdCart: false });
    assert.strictEqual(action.stage, 'selected');
  }
  assert.strictEqual(dom.next, undefined);
  const cart = await open('GET', 'https://esp.radikalplayers.com/shop/carrito.php');
  assert.strictEqual(cart.window.document.querySelectorAll('tr.linea').length, 0);
});
