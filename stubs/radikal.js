// Stand-in for Radikal (https://esp.radikalplayers.com), a site that can't be had here: a small
// HTTPS server on the loopback address that stubs/hosts gives that name, with real sessions and
// carts. It serves sign-in, the league calendars and the shop pages that the assistant's scripts
// work on, from radikal-data.json. Usage: node stubs/radikal.js
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const tls = require('./tls');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'radikal-data.json'), 'utf8'));
const SHOP = '/shop/index.php?type_id=5';

const escape = (text) => String(text).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));
// Whether the session's cart already holds this board of this tournament.
const taken = (session, id, board) => session.cart.some((line) => line.productId === id && line.board === board);
const page = (title, body) => `<!DOCTYPE html>\n<html lang="es"><head><meta charset="utf-8"><title>${escape(title)}</title></head><body>${body}</body></html>`;

function createHandler() {
  const sessions = new Map();

  function productPage(session, id, error) {
    const t = data.tournaments[id];
    const selection = session.selections[id];
    const members = selection
      ? `<ul id="socios">${selection.players.map((p) => `<li data-player="${escape(p.id)}">${escape(p.name)}</li>`).join('')}</ul>`
        + (selection.teamName ? `<p id="equipo">${escape(selection.teamName)}</p>` : '')
        + `<div id="mapa">${t.boards.map((b) => `<div class="diana" data-board="${escape(b)}"><span>${escape(b)}</span>${taken(session, id, b) ? '<em>Ocupada</em>'
          : `<form method="post" action="/shop/carrito.php"><input type="hidden" name="productId" value="${id}"><input type="hidden" name="board" value="${escape(b)}"><button type="submit">Jugar aquí</button></form>`}</div>`).join('')}</div>`
      : `<form id="socio" method="post" action="/shop/producto.php?id=${id}">${t.teamSize > 1 ? '<input name="teamName" placeholder="Nombre del equipo">' : ''}`
        + '<input name="playerId" placeholder="ID de jugador">'.repeat(t.teamSize) + '<button type="submit">Seleccionar</button></form>';
    return page(t.name, `<h1>${escape(t.name)}</h1><p>${t.date} · ${t.time}</p>${error ? `<p class="error">${escape(error)}</p>` : ''}${members}`
      + `<a id="carrito" href="/shop/carrito.php">Carrito (${session.cart.length})</a>`);
  }

  function selectMembers(session, id, form) {
    const t = data.tournaments[id];
    const ids = form.getAll('playerId').map((value) => value.trim().toUpperCase());
    const teamName = (form.get('teamName') || '').trim();
    if (ids.length !== t.teamSize || ids.some((p) => !data.players[p]) || new Set(ids).size !== ids.length) return 'ID de jugador no encontrada.';
    if (t.teamSize > 1 && !teamName) return 'Indica el nombre del equipo.';
    session.selections[id] = { players: ids.map((p) => ({ id: p, name: data.players[p] })), teamName };
    return null;
  }

  function cartPage(session) {
    const lines = session.cart.map((line) => `<tr class="linea" data-product="${line.productId}" data-board="${escape(line.board)}" data-players="${line.players.map((p) => p.id).join(',')}">`
      + `<td>${escape(data.tournaments[line.productId].name)}</td><td>${escape(line.board)}</td><td>${line.players.map((p) => escape(p.name)).join(' + ')}</td></tr>`).join('');
    return page('Carrito', `<h1>Carrito</h1><table>${lines}</table><a id="seguir" href="${SHOP}">Seguir comprando</a>`
      + (session.cart.length ? '<a id="tramitar" href="/shop/checkout.php">Tramitar pedido</a>' : ''));
  }

  function route(req, url, form, session, reply) {
    const p = url.pathname;
    if (p === '/login.php') {
      const back = form.get('back') || url.searchParams.get('back') || SHOP;
      if (req.method === 'POST') {
        if (data.accounts.some((a) => a.login === form.get('login') && a.password === form.get('password'))) {
          const id = crypto.randomBytes(16).toString('hex');
          sessions.set(id, { cart: [], selections: {} });
          return reply(302, '', { Location: back.startsWith('/') ? back : SHOP, 'Set-Cookie': `RDKSESSID=${id}; Path=/; Secure; HttpOnly` });
        }
      }
      return reply(200, page('Acceso', `<h1>Acceso socios</h1>${req.method === 'POST' ? '<p class="error">Usuario o contraseña incorrectos.</p>' : ''}`
        + `<form method="post" action="/login.php"><input type="hidden" name="back" value="${escape(back)}"><input name="login" placeholder="ID de acceso">`
        + '<input type="password" name="password" placeholder="Contraseña"><button type="submit">Entrar</button></form>'));
    }
    if (!session) return reply(302, '', { Location: '/login.php?back=' + encodeURIComponent(p + url.search) });
    if (p === '/competiciones.calendario.php') {
      const rounds = data.calendars[url.searchParams.get('compid')] || {};
      return reply(200, page('Calendario', `<h1>Calendario</h1><script>\nvar jornadas = ${JSON.stringify(rounds)};\n</script>`));
    }
    if (p === '/shop/index.php') {
      return reply(200, page('Tienda', '<h1>Torneos</h1><ul>' + Object.entries(data.tournaments).map(([id, t]) => `<li><a class="producto" data-product="${id}" data-competition="${t.competitionId}" href="/shop/producto.php?id=${id}">${escape(t.name)} · ${t.date} ${t.time}</a></li>`).join('')
        + `</ul><a id="carrito" href="/shop/carrito.php">Carrito (${session.cart.length})</a>`));
    }
    const id = url.searchParams.get('id') || form.get('productId');
    if (p === '/shop/producto.php' && data.tournaments[id]) {
      if (req.method !== 'POST') return reply(200, productPage(session, id));
      const error = selectMembers(session, id, form);
      return error ? reply(200, productPage(session, id, error)) : reply(302, '', { Location: `/shop/producto.php?id=${id}` });
    }
    if (p === '/shop/carrito.php') {
      if (req.method !== 'POST') return reply(200, cartPage(session));
      const selection = session.selections[id];
      const board = form.get('board');
      if (!selection || !data.tournaments[id].boards.includes(board) || taken(session, id, board)) {
        return reply(302, '', { Location: `/shop/producto.php?id=${id}` });
      }
      session.cart.push({ productId: id, board, players: selection.players, teamName: selection.teamName });
      delete session.selections[id];
      return reply(302, '', { Location: '/shop/carrito.php' });
    }
    if (p === '/shop/checkout.php') {
      if (!session.cart.length) return reply(302, '', { Location: '/shop/carrito.php' });
      return reply(200, page('Pedido', `<h1>Tramitar pedido</h1><p>${session.cart.length} inscripciones</p><form method="post" action="/shop/transaction.php">`
        + '<label><input type="checkbox" id="terms" name="terms"> Acepto las condiciones de venta</label><button type="submit" id="pagar">Pagar con PayPal</button></form>'));
    }
    if (p === '/shop/transaction.php' && req.method === 'POST') {
      if (!session.cart.length || form.get('terms') !== 'on') return reply(302, '', { Location: '/shop/checkout.php' });
      session.cart = [];
      const paykey = 'AP-' + crypto.randomBytes(9).toString('hex').toUpperCase();
      return reply(200, page('PayPal', `<h1>Pedido registrado</h1><a id="paypal" href="https://www.paypal.com/cgi-bin/webscr?cmd=_ap-payment&amp;paykey=${paykey}">Pagar en PayPal</a>`));
    }
    reply(404, page('No encontrado', '<h1>Página no encontrada</h1>'));
  }

  return (req, res) => {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      const cookie = (req.headers.cookie || '').match(/(?:^|;\s*)RDKSESSID=([0-9a-f]+)/);
      route(req, new URL(req.url, 'https://esp.radikalplayers.com'), new URLSearchParams(body), cookie && sessions.get(cookie[1]),
        (status, html, headers) => { res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8', ...headers }); res.end(html); });
    });
  };
}

if (require.main === module) https.createServer(tls(), createHandler()).listen(443, tls.address('esp.radikalplayers.com'));
module.exports = createHandler;
