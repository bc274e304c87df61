// Stand-in for the Boardwalk app's Parse server: the cloud functions the Android app calls
// (getPages, getLikes, getPage). Queries use the master key; results are Parse objects with
// their pointers included, so the app gets full nested objects it can pin offline.
'use strict';

const PAGE_INCLUDES = ['place', 'place.placeType', 'pageBadgeNW', 'pageBadgeNE', 'pageBadgeSW', 'pageBadgeSE', 'pkpass'];

function pageQuery() {
  const query = new Parse.Query('Page');
  PAGE_INCLUDES.forEach((key) => query.include(key));
  return query;
}

function distanceKm(page, geopoint) {
  const place = page.get('place');
  const location = place && place.get('location');
  return location ? geopoint.kilometersTo(location) : -1; // pages without a place first
}

// params.geopoint (optional GeoPoint): all pages, nearest place first when given.
Parse.Cloud.define('getPages', async (request) => {
  const query = pageQuery();
  query.limit(1000);
  const pages = await query.find({ useMasterKey: true });
  const gp = request.params.geopoint; // arrives as {__type: 'GeoPoint', latitude, longitude}
  if (gp && typeof gp.latitude === 'number' && typeof gp.longitude === 'number') {
    const geopoint = new Parse.GeoPoint(gp.latitude, gp.longitude);
    pages.sort((a, b) => distanceKm(a, geopoint) - distanceKm(b, geopoint));
  }
  return pages;
});

// The calling user's likes that are not removed, with their pages included.
Parse.Cloud.define('getLikes', async (request) => {
  if (!request.user) {
    return [];
  }
  const query = new Parse.Query('Like');
  query.equalTo('user', request.user);
  query.include('page');
  PAGE_INCLUDES.forEach((key) => query.include(`page.${key}`));
  query.limit(1000);
  const likes = await query.find({ useMasterKey: true });
  // Filtered here, not with notEqualTo('removed', true): on PostgreSQL that query finds
  // nothing while no Like has ever had a 'removed' field (the column does not exist yet).
  return likes.filter((like) => like.get('removed') !== true);
});

// params.objectId: that page, or an OBJECT_NOT_FOUND error.
Parse.Cloud.define('getPage', async (request) => {
  const objectId = request.params.objectId;
  if (typeof objectId !== 'string' || !objectId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'objectId is required');
  }
  const page = await pageQuery().equalTo('objectId', objectId).first({ useMasterKey: true });
  if (!page) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `Page ${objectId} not found`);
  }
  return page;
});
