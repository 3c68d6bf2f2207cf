// Saved Radikal access for the sign-in form: radikalLoginState() answers "ready" while the form
// can take it; radikalSavedLogin(credentials) fills it and sends it, once per page.
function radikalLoginForm() {
  var password = document.querySelector('form input[type=password]');
  return password && password.form;
}

function radikalLoginState() {
  var form = radikalLoginForm();
  return !form ? 'absent' : window.radikalLoginSent ? 'sent' : 'ready';
}

function radikalSavedLogin(credentials) {
  var form = radikalLoginForm();
  if (!form || window.radikalLoginSent || !credentials.login || !credentials.password) return false;
  window.radikalLoginSent = true;
  form.querySelector('input:not([type=hidden]):not([type=password])').value = credentials.login;
  form.querySelector('input[type=password]').value = credentials.password;
  form.querySelector('[type=submit]').click();
  return true;
}
