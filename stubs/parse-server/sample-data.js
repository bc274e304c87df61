// Stand-in for the Boardwalk app's Parse server: wipes and loads sample data (place types,
// places near the Venice Beach boardwalk, badges, a pass, pages with generated PNG photos)
// and the app's config, over REST with the master key. Safe to run again.
// Env: PARSE_SERVER_URL (http://127.0.0.1:1337/parse), PARSE_APP_ID, PARSE_MASTER_KEY.
'use strict';

const zlib = require('zlib');

const SERVER = process.env.PARSE_SERVER_URL || `http://127.0.0.1:${process.env.PORT || 1337}/parse`;
const APP_ID = process.env.PARSE_APP_ID || 'boardwalkapp';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'masterKey-local';
const CLASSES = ['Like', 'Page', 'PKPass', 'PageBadge', 'Place', 'PlaceType'];

// --- solid-colour PNG, written by hand ---------------------------------------------------
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}
function solidPng(size, [r, g, b]) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // colour type RGB
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then RGB pixels
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// --- REST helpers ---------------------------------------------------------------------------
async function rest(method, path, body, contentType = 'application/json') {
  const res = await fetch(SERVER + path, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': contentType },
    body: body === undefined ? undefined : contentType === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await res.json().catch(() => ({}));
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}
async function uploadPng(name, size, rgb) {
  const { name: stored, url } = await rest('POST', `/files/${name}.png`, solidPng(size, rgb), 'image/png');
  return { __type: 'File', name: stored, url };
}
async function create(className, fields) {
  const { objectId } = await rest('POST', `/classes/${className}`, fields);
  return { __type: 'Pointer', className, objectId };
}
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });

// DELETE /purge/<Class> removes every object of a class (and answers 200 for unknown classes).
async function wipe() {
  for (const className of CLASSES) await rest('DELETE', `/purge/${className}`);
}

async function load() {
  await wipe();

  const types = {};
  for (const [key, rgb] of Object.entries({ food: [230, 80, 40], shop: [40, 160, 80], surf: [30, 110, 220] })) {
    types[key] = await create('PlaceType', {
      red: rgb[0], green: rgb[1], blue: rgb[2], icon300: await uploadPng(`icon300-${key}`, 64, rgb),
    });
  }

  // Around 33.986167907714844, -118.47331237792969 (Venice Beach boardwalk), a few hundred metres apart.
  const places = {
    tacos: await create('Place', {
      name: 'Boardwalk Tacos', location: geo(33.98617, -118.47331), address: '1001 Ocean Front Walk, Venice, CA 90291',
      about: 'Fish tacos by the sand.\nPhone: (310) 555-0101\nHours: 10am - 9pm\nBOARDWALK DEAL: 2 tacos for $5',
      routeShortName: 'Tacos', placeType: types.food,
    }),
    surf: await create('Place', {
      name: 'Venice Surf Rentals', location: geo(33.98490, -118.47250), address: '1201 Ocean Front Walk, Venice, CA 90291',
      about: 'Boards and wetsuits by the hour.\nPhone: (310) 555-0102\nHours: 8am - 6pm', placeType: types.surf,
    }),
    shades: await create('Place', {
      name: 'Sunny Shades', location: geo(33.98760, -118.47420), address: '901 Ocean Front Walk, Venice, CA 90291',
      about: 'Sunglasses and hats.\nPhone: (310) 555-0103\nHours: 9am - 7pm', placeType: types.shop,
    }),
    coffee: await create('Place', {
      name: 'Muscle Beach Coffee', location: geo(33.98350, -118.47160), address: '1501 Ocean Front Walk, Venice, CA 90291',
      about: 'Espresso and smoothies.\nPhone: (310) 555-0104\nHours: 6am - 4pm', placeType: types.food,
    }),
    tees: await create('Place', {
      name: 'Boardwalk Tees', location: geo(33.98880, -118.47500), address: '701 Ocean Front Walk, Venice, CA 90291',
      about: 'T-shirts printed while you wait.\nPhone: (310) 555-0105\nHours: 10am - 8pm', placeType: types.shop,
    }),
  };

  const badgeDeal = await create('PageBadge', { image333: await uploadPng('badge-deal', 64, [250, 200, 0]) });
  const badgeNew = await create('PageBadge', { image333: await uploadPng('badge-new', 64, [200, 0, 200]) });
  const pass = await create('PKPass', { serialNumber: 'SAMPLE-0001' });

  const photo = (name, rgb) => uploadPng(`photo-${name}`, 64, rgb);
  const pages = [
    { type: 'place', place: places.tacos, photo: await photo('tacos', [230, 80, 40]), photo750: await photo('tacos-750', [230, 80, 40]),
      photo166: await photo('tacos-166', [230, 80, 40]), magnetism: 0.5, magnetismRepeat: 3,
      dealText: '2 tacos for $5', pageBadgeNE: badgeDeal },
    { type: 'place', place: places.surf, title: 'Surf lessons', photo: await photo('surf', [30, 110, 220]),
      magnetism: 0.2, magnetismRepeat: 1, pkpass: pass, pageBadgeNW: badgeNew },
    { type: 'place', place: places.shades, photo: await photo('shades', [40, 160, 80]), magnetism: 0, magnetismRepeat: 0 },
    { type: 'place', place: places.coffee, photo: await photo('coffee', [120, 70, 30]), magnetism: 0.1, magnetismRepeat: 2 },
    { type: 'instructSwipe', title: 'Swipe to see more', photo: await photo('swipe', [90, 90, 90]), magnetism: 1, magnetismRepeat: 1 },
    { type: 'instructUpdateApp', title: 'Please update the app', photo: await photo('update', [160, 160, 160]), magnetism: 0, magnetismRepeat: 0 },
    { type: 'instructLocationServices', title: 'Turn on location services', photo: await photo('location', [200, 200, 200]),
      magnetism: 0, magnetismRepeat: 0 },
  ];
  for (const page of pages) await create('Page', page);

  const base = SERVER.replace(/\/parse\/?$/, '');
  await rest('PUT', '/config', {
    params: {
      minAppVersionAndroid: '0',
      pageFilterDistance: 1000,
      pageFilterMagnetismMin: 0,
      significantMoveMinMeters: 400,
      significantMoveMinSeconds: 300,
      pagesStaleMinutes: 60,
      sortSeenAndLikedLast: true,
      disableSwipeLeftDelete: true,
      webPassesRootUrl: `${base}/passes/`,
    },
  });
  console.log(`Sample data loaded: 3 place types, ${Object.keys(places).length} places, ${pages.length} pages, 2 badges, 1 pass`);
}

load().catch((e) => {
  console.error('Sample data load failed:', e.message);
  process.exit(1);
});
