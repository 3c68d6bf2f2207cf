// Stand-in for the app's backend at https://bookings.example, which can't be had here: a small
// HTTPS server on the loopback address that stubs/hosts gives that name. It serves the Radikal
// preparations and attempts of the registrations in backend-data.json and the update APK given as
// its argument. Usage: node stubs/backend.js [APK]
const https = require('https');
const fs = require('fs');
const path = require('path');
const tls = require('./tls');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'backend-data.json'), 'utf8'));
const apk = process.argv[2];
const registrations = new Map(data.registrations.map((r) => [r.registrationId, r]));
const attempted = new Set();

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

// The first attempt for a set of registrations may add them to the cart; every later one may not.
function attempt(ids) {
  const addAllowed = ids.every((id) => !attempted.has(id));
  ids.forEach((id) => attempted.add(id));
  return addAllowed;
}

function handle(req, res, body) {
  const url = new URL(req.url, 'https://bookings.example');
  if (req.method === 'GET' && url.pathname === '/Reservas-Android.apk') {
    if (!apk || !fs.existsSync(apk)) return send(res, 404, { error: 'No hay ninguna actualización publicada.' });
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': fs.statSync(apk).size });
    return fs.createReadStream(apk).pipe(res);
  }
  if (req.headers.authorization !== 'Bearer ' + data.adminToken) return send(res, 401, { error: 'La sesión de administración ha caducado. Vuelve a entrar.' });
  const single = url.pathname.match(/^\/api\/admin\/tournament-registrations\/([^/]+)\/(radikal-preparation|radikal-attempt)$/);
  if (single && (single[2] === 'radikal-preparation' ? req.method === 'GET' : req.method === 'POST' && url.searchParams.get('assistantRoster') === '2')) {
    const registration = registrations.get(single[1]);
    if (!registration) return send(res, 404, { error: 'No existe esa solicitud.' });
    return send(res, 200, single[2] === 'radikal-attempt' ? { ...registration, addAllowed: attempt([registration.registrationId]) } : registration);
  }
  const batch = url.pathname.match(/^\/api\/admin\/radikal-batch\/(preparation|attempt)$/);
  if (batch && req.method === 'POST') {
    let ids;
    try { ids = JSON.parse(body).registrationIds; } catch (error) { ids = null; }
    if (!Array.isArray(ids) || ids.length < 2 || ids.length > 6) return send(res, 400, { error: 'Lote no válido.' });
    const found = [...new Set(ids)].map((id) => registrations.get(id));
    if (found.includes(undefined)) return send(res, 404, { error: 'Alguna solicitud del lote no existe.' });
    return send(res, 200, batch[1] === 'attempt' ? { registrations: found, addAllowed: attempt(ids) } : { registrations: found });
  }
  send(res, 404, { error: 'No encontrado.' });
}

https.createServer(tls(), (req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => handle(req, res, body));
}).listen(443, tls.address('bookings.example'));
