// Radikal assistant. RadikalAssistantActivity evaluates these scripts in the shop page and asks
// radikalCheckoutStep(STEP, radikalPreparationStep(STEP)) (radikalBatchStep in batch mode): each
// step looks at the page, does at most one action and answers {stage, message[, url]}.

var RADIKAL_LOGIN = { stage: 'login', message: 'Inicia sesión en Radikal una vez para continuar.' };

function radikalLoginPage() {
  return !!document.querySelector('form input[type=password]');
}

function radikalFind(selector, test) {
  return Array.prototype.filter.call(document.querySelectorAll(selector), test)[0];
}

// Tournament, then member(s) by player ID, then board, one action a call. The board's
// "Jugar aquí" button, which adds it to the cart, is pressed only when mayAdd is true.
function radikalSelect(productId, playerIds, teamName, board, mayAdd) {
  var path = location.pathname;
  if (path === '/shop/index.php') {
    var link = document.querySelector('a[data-product="' + productId + '"]');
    if (!link) return { stage: 'stop', message: 'El torneo no aparece en la tienda de Radikal. No se ha añadido nada.' };
    link.click();
    return { stage: 'tournament', message: 'Abriendo el torneo en Radikal…' };
  }
  if (path !== '/shop/producto.php') return null;
  if (new URLSearchParams(location.search).get('id') !== String(productId)) return { stage: 'shop', message: 'Volviendo a la lista de torneos…' };
  var error = document.querySelector('.error');
  if (error) return { stage: 'stop', message: 'Radikal indica: ' + error.textContent + ' No se ha añadido nada.' };
  var chosen = Array.prototype.map.call(document.querySelectorAll('#socios [data-player]'), function (item) { return item.getAttribute('data-player'); });
  if (chosen.join(',') !== playerIds.join(',')) {
    var form = document.querySelector('#socio');
    var inputs = form ? form.querySelectorAll('input[name=playerId]') : [];
    if (inputs.length !== playerIds.length) return { stage: 'member', message: 'Esperando el formulario de socio del torneo…' };
    playerIds.forEach(function (id, index) { inputs[index].value = id; });
    if (form.querySelector('input[name=teamName]')) form.querySelector('input[name=teamName]').value = teamName;
    form.querySelector('[type=submit]').click();
    return { stage: 'member', message: 'Seleccionando socio por su ID de jugador…' };
  }
  var spot = radikalFind('#mapa [data-board]', function (item) { return item.getAttribute('data-board') === board; });
  if (!spot) return { stage: 'stop', message: 'La ' + board + ' no aparece en el mapa de Radikal. No se ha añadido nada.' };
  var play = Array.prototype.filter.call(spot.querySelectorAll('button'), function (button) { return /jugar aquí/i.test(button.textContent); })[0];
  if (!play) return { stage: 'map-result', message: 'He localizado la ' + board + ' en el mapa; buscando su botón Jugar aquí…' };
  if (!mayAdd) return { stage: 'selected', message: 'Torneo, socio y ' + board + ' listos. Comprobando la solicitud antes de añadirla…' };
  play.click();
  return { stage: 'added', message: 'Jugar aquí pulsado en la ' + board + '. Esperando el carrito…' };
}

// Whether the cart holds the line of this tournament, board and players.
function radikalInCart(productId, playerIds, board) {
  return !!radikalFind('tr[data-product]', function (row) {
    return row.getAttribute('data-product') === String(productId) && row.getAttribute('data-board') === board
      && row.getAttribute('data-players') === playerIds.join(',');
  });
}

// One registration: selects it and adds it once; after that only the checkout goes on.
function radikalPreparationStep(step) {
  var ids = step.players.map(function (player) { return player.playerId; });
  if (radikalLoginPage()) return RADIKAL_LOGIN;
  if (!step.createdCart) return radikalSelect(step.productId, ids, step.teamName, step.board, step.phase === 'selected' && step.addAllowed);
  if (location.pathname === '/shop/carrito.php' && !radikalInCart(step.productId, ids, step.board)) {
    return { stage: 'board', message: 'He pulsado Jugar aquí; esperando que la ' + step.board + ' aparezca en el carrito…' };
  }
  return null;
}
