-- Stand-in replacement of the app's API server, for the tests and the README start: version 2 of the Lisbon guide.
-- GuideDb runs it after guide.sql once the version is published (ApiServer.publishGuideVersion): the guide gets its
-- location paths (which older guide databases lack), a third place and a practical text among the sights.
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (2103, 1002, 0, 38.6979, -9.2068, 1, 104, 1, 0, NULL, 'Jerónimos Monastery', 'en', 2, 1002, 1002, 1000000004, 2103, 2, 2, 0, 'Monument'),
  (2103, 1002, 0, 38.6979, -9.2068, 1, 104, 1, 0, NULL, 'Hieronymitenkloster', 'de', 2, 1002, 1002, 1000000004, 2103, 2, 2, 0, 'Denkmal'),
  (1100000001, 1002, 0, 0.0, 0.0, 0, 0, 0, 0, NULL, 'Tickets for the sights', 'en', 3, 1002, 1002, 1000000004, 1100000001, 2, 4, 0, NULL),
  (1100000001, 1002, 0, 0.0, 0.0, 0, 0, 0, 0, NULL, 'Eintritt zu den Sehenswürdigkeiten', 'de', 3, 1002, 1002, 1000000004, 1100000001, 2, 4, 0, NULL);
INSERT INTO GuideLocation (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, categorySubName, ranking) VALUES
  (2103, 1002, 0, 38.6979, -9.2068, 1, 104, 1, 'Jerónimos Monastery', 'en', 'Monument', 3),
  (2103, 1002, 0, 38.6979, -9.2068, 1, 104, 1, 'Hieronymitenkloster', 'de', 'Denkmal', 3);
INSERT INTO Texts (locationId, guideId, tripId, language, name, shortName, parentsName, categorySubName, teaser, description) VALUES
  (2103, 1002, 0, 'en', 'Jerónimos Monastery', 'Jerónimos Monastery', 'Lisbon', 'Monument', 'Late Gothic monastery in Belém.', 'Late Gothic monastery in Belém.'),
  (2103, 1002, 0, 'de', 'Hieronymitenkloster', 'Hieronymitenkloster', 'Lissabon', 'Denkmal', 'Spätgotisches Kloster in Belém.', 'Spätgotisches Kloster in Belém.'),
  (1100000001, 1002, 0, 'en', 'Tickets for the sights', 'Tickets for the sights', 'Lisbon', NULL, 'The Lisboa Card covers most museums.', 'The Lisboa Card covers most museums and the trams.'),
  (1100000001, 1002, 0, 'de', 'Eintritt zu den Sehenswürdigkeiten', 'Eintritt zu den Sehenswürdigkeiten', 'Lissabon', NULL, 'Die Lisboa Card deckt die meisten Museen ab.', 'Die Lisboa Card deckt die meisten Museen und die Straßenbahnen ab.');
INSERT INTO CategoryLocationMapping (categoryId, locationId, guideId, tripId, language) VALUES
  (1000000004, 2103, 1002, 0, 'en'),
  (1000000004, 2103, 1002, 0, 'de');
UPDATE ViewServerSideChapter SET possibleChildCount = 4 WHERE guideId = 1002 AND locationId = 1000000004;
INSERT INTO LocationPath (locationId, guideId, path) VALUES
  (2101, 1002, '/1002/1000000004/2101/'),
  (2102, 1002, '/1002/1000000004/2102/'),
  (2103, 1002, '/1002/1000000004/2103/');
