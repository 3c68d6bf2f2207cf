// Shared by the stand-ins: the certificate that the build makes (target/hosts.p12, naming both
// hosts) and the loopback address that stubs/hosts gives a host name.
const fs = require('fs');
const path = require('path');

module.exports = () => ({ pfx: fs.readFileSync(path.join(__dirname, '..', 'target', 'hosts.p12')), passphrase: 'changeit' });
module.exports.address = (host) => fs.readFileSync(path.join(__dirname, 'hosts'), 'utf8').split('\n')
  .map((line) => line.trim().split(/\s+/)).find((fields) => fields[1] === host)[0];
