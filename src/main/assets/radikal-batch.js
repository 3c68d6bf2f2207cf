// Radikal assistant, batch: several individual registrations in one joint cart, a line at a time.
// batchLineIndex is the line in preparation, batchAdded counts the lines whose "Jugar aquí" was
// pressed, and batchAwaiting holds until the cart confirms the last of them.
function radikalBatchStep(step) {
  var lines = step.registrations;
  var index = step.batchLineIndex;
  if (radikalLoginPage()) return RADIKAL_LOGIN;
  if (step.batchAwaiting) {
    var added = lines[step.batchAdded - 1];
    if (location.pathname !== '/shop/carrito.php' || !radikalInCart(added.productId, [added.playerId], added.board)) {
      return { stage: 'board', message: 'He pulsado Jugar aquí; esperando que la ' + added.board + ' aparezca en el carrito…' };
    }
    return { stage: 'batch-confirmed', message: 'Línea ' + step.batchAdded + ' de ' + lines.length + ' confirmada en el carrito.' };
  }
  if (step.phase === 'batch-confirmed') return { stage: 'batch-line-complete', message: 'Línea ' + (index + 1) + ' de ' + lines.length + ' completa.' };
  if (index >= lines.length) return null;
  if (location.pathname === '/shop/carrito.php') return { stage: 'shop', message: 'Preparando la línea ' + (index + 1) + ' de ' + lines.length + '…' };
  var line = lines[index];
  return radikalSelect(line.productId, [line.playerId], '', line.board, step.phase === 'selected' && step.addAllowed && step.batchAdded === index);
}
