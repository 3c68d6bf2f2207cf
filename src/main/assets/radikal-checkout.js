// Radikal checkout: cart, order with the sale terms (which the user accepts), transaction, and
// the PayPal link. It acts only when the preparation step has nothing to do on the page.
function radikalCheckoutStep(step, result) {
  if (result) return result;
  var path = location.pathname;
  if (!step.createdCart) return { stage: 'shop', message: 'Volviendo a la lista de torneos de Radikal…' };
  if (!step.checkoutAuthorized) return { stage: 'review', message: 'Inscripción en el carrito. Revisa el carrito y el pago en Radikal manualmente.' };
  if (path === '/shop/carrito.php') {
    var order = document.querySelector('#tramitar');
    if (!order) return { stage: 'stop', message: 'El carrito de Radikal está vacío. No se ha pagado nada.' };
    order.click();
    return { stage: 'cart', message: 'Inscripción confirmada en el carrito. Tramitando el pedido…' };
  }
  if (path === '/shop/checkout.php') {
    var terms = document.querySelector('#terms');
    if (terms && !terms.checked) return { stage: 'checkout-terms', message: 'Lee y acepta las condiciones de venta de Radikal para continuar.' };
    // The order is sent once per assistant session, whatever the page shows afterwards.
    if (sessionStorage.getItem('radikal-checkout') === step.checkoutSessionId) return { stage: 'checkout', message: 'Pedido enviado; esperando a Radikal…' };
    sessionStorage.setItem('radikal-checkout', step.checkoutSessionId);
    document.querySelector('#pagar').click();
    return { stage: 'checkout', message: 'Preparando el pago con PayPal…' };
  }
  if (path === '/shop/transaction.php') {
    var paypal = document.querySelector('a[href^="https://www.paypal.com/"]');
    if (paypal) return { stage: 'paypal', message: 'Abriendo PayPal…', url: paypal.href };
    return { stage: 'checkout', message: 'Esperando el enlace de PayPal…' };
  }
  var cart = document.querySelector('#carrito');
  if (cart) {
    cart.click();
    return { stage: 'cart', message: 'Abriendo el carrito de Radikal…' };
  }
  return { stage: 'review', message: 'Página de Radikal no prevista. Revisa el carrito manualmente.' };
}
