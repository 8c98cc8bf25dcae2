-- Stand-in replacement of the app's API server, for the tests and the README start: version 2 of the Vienna guide.
-- GuideDb runs it after guide.sql once the version is published (ApiServer.publishGuideVersion): the guide gets its
-- location paths (which older guide databases lack) and a fourth place.
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (2004, 1001, 0, 48.1915, 16.3809, 1, 102, 1, 0, NULL, 'Belvedere', 'en', 3, 1001, 1001, 1000000004, 2004, 1, 2, 0, 'Palace'),
  (2004, 1001, 0, 48.1915, 16.3809, 1, 102, 1, 0, NULL, 'Belvedere', 'de', 3, 1001, 1001, 1000000004, 2004, 1, 2, 0, 'Schloss');
INSERT INTO GuideLocation (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, categorySubName, ranking) VALUES
  (2004, 1001, 0, 48.1915, 16.3809, 1, 102, 1, 'Belvedere', 'en', 'Palace', 4),
  (2004, 1001, 0, 48.1915, 16.3809, 1, 102, 1, 'Belvedere', 'de', 'Schloss', 4);
INSERT INTO Texts (locationId, guideId, tripId, language, name, shortName, parentsName, categorySubName, teaser, description) VALUES
  (2004, 1001, 0, 'en', 'Belvedere', 'Belvedere', 'Vienna', 'Palace', 'Baroque palaces with a garden.', 'Baroque palaces with a garden.'),
  (2004, 1001, 0, 'de', 'Belvedere', 'Belvedere', 'Wien', 'Schloss', 'Barocke Schlösser mit Garten.', 'Barocke Schlösser mit Garten.');
INSERT INTO CategoryLocationMapping (categoryId, locationId, guideId, tripId, language) VALUES
  (1000000004, 2004, 1001, 0, 'en'),
  (1000000004, 2004, 1001, 0, 'de');
UPDATE ViewServerSideChapter SET possibleChildCount = 4 WHERE guideId = 1001 AND locationId = 1000000004;
INSERT INTO LocationPath (locationId, guideId, path) VALUES
  (2001, 1001, '/1001/1000000004/2001/'),
  (2002, 1001, '/1001/1000000004/2002/'),
  (2003, 1001, '/1001/1000000004/2003/'),
  (2004, 1001, '/1001/1000000004/2004/');
