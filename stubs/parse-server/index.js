// Stand-in for the Boardwalk app's Parse server: parse-server on a local PostgreSQL,
// files kept on disk, analytics events stored as AnalyticsEvent objects.
// Normally started by start.sh, which sets DATABASE_URI and starts PostgreSQL.
'use strict';

const path = require('path');

const port = parseInt(process.env.PORT || '1337', 10);
const host = process.env.HOST || '127.0.0.1';
const mountPath = '/parse';
const serverURL = process.env.SERVER_URL || `http://127.0.0.1:${port}${mountPath}`;
const publicServerURL = process.env.PUBLIC_SERVER_URL || serverURL;
const appId = process.env.PARSE_APP_ID || 'boardwalkapp';
const masterKey = process.env.PARSE_MASTER_KEY || 'masterKey-local';
const databaseURI = process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/boardwalkapp';
const filesDir = process.env.FILES_DIR || path.join(__dirname, 'data', 'files');
const logsDir = process.env.LOGS_DIR || path.join(__dirname, 'data', 'logs');
// Read when parse-server is loaded; otherwise it also creates ./logs in the working directory.
process.env.PARSE_SERVER_LOGS_FOLDER = logsDir;

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// The default analytics adapter drops events; this one keeps each one as an
// AnalyticsEvent object {name, dimensions} so tests can read them back with the master key.
// `Parse` is the JS SDK that parse-server initializes globally (with the master key).
async function saveEvent(name, parameters) {
  const dims = parameters && typeof parameters.dimensions === 'object' && parameters.dimensions;
  const event = new Parse.Object('AnalyticsEvent');
  event.set('name', name);
  event.set('dimensions', dims || {});
  event.setACL(new Parse.ACL()); // no public access: read back with the master key
  try {
    await event.save(null, { useMasterKey: true });
  } catch (e) {
    console.error(`AnalyticsEvent ${name} not saved:`, e);
  }
  return {};
}
const analyticsAdapter = {
  appOpened: (parameters, req) => saveEvent('AppOpened', parameters),
  trackEvent: (eventName, parameters, req) => saveEvent(eventName, parameters),
};

// FSFilesAdapter always writes to <cwd>/files[/sub]; point it at an absolute folder instead.
class DiskFilesAdapter extends FSFilesAdapter {
  _getApplicationDir() {
    return filesDir;
  }
}
const filesAdapter = new DiskFilesAdapter();

async function main() {
  const server = new ParseServer({
    appId,
    masterKey,
    // parse-server 7+ only honours the master key from these addresses.
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    maintenanceKey: process.env.PARSE_MAINTENANCE_KEY || 'maintenanceKey-local',
    serverURL,
    publicServerURL,
    directAccess: false,
    databaseURI,
    filesAdapter,
    logsFolder: logsDir,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    enableAnonymousUsers: true,
    allowClientClassCreation: true,
    analyticsAdapter,
  });
  await server.start();

  const app = express();
  app.use(mountPath, server.app);
  // Target of the app's webPassesRootUrl config (sample data sets it to /passes/).
  app.get('/passes/:serial', (req, res) => {
    res.type('text/plain').send(`Boardwalk pass ${req.params.serial} (stand-in server)\n`);
  });
  app.listen(port, host, () => {
    console.log(`Parse stand-in server on ${serverURL} (appId ${appId})`);
  });
}

main().catch((e) => {
  console.error('Parse stand-in server failed to start:', e);
  process.exit(1);
});
