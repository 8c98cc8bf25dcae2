-- Stand-in replacement of the app's API server, for the tests and the README start: the guide database.
-- GuideDb runs this script into a new SQLite file for each download and keeps the rows whose guideId and
-- language match the request. Tables and columns are those of the entities in com.garsavex.models.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');
CREATE TABLE guide (locationId INTEGER, guideId INTEGER, tripId INTEGER, latitude REAL, longitude REAL, categoryId INTEGER, categorySubId INTEGER, hasImage INTEGER, name TEXT, language TEXT, marketProductCode TEXT, partnerId INTEGER, productType INTEGER NOT NULL);
CREATE TABLE ViewServerSideChapter (locationId INTEGER, guideId INTEGER, tripId INTEGER, latitude REAL, longitude REAL, categoryId INTEGER, categorySubId INTEGER, hasImage INTEGER, iconId INTEGER, commonName TEXT, title TEXT, language TEXT, position INTEGER, ancestorViewId INTEGER, parentViewId INTEGER, currentViewId INTEGER, childViewId INTEGER, contentSourceId INTEGER, listItemTypeId INTEGER, possibleChildCount INTEGER, categorySubName TEXT);
CREATE TABLE GuideLocation (locationId INTEGER, guideId INTEGER, tripId INTEGER, latitude REAL, longitude REAL, categoryId INTEGER, categorySubId INTEGER, hasImage INTEGER, name TEXT, language TEXT, categorySubName TEXT, ranking INTEGER);
CREATE TABLE Texts (locationId INTEGER, guideId INTEGER, tripId INTEGER, language TEXT, name TEXT, shortName TEXT, parentsName TEXT, categorySubName TEXT, teaser TEXT, description TEXT, authorId INTEGER);
CREATE TABLE Fact (locationId INTEGER, guideId INTEGER, language TEXT, typeId INTEGER, value TEXT, position INTEGER, typeName TEXT, isUserFacing INTEGER);
CREATE TABLE LocationMedia (mediaId INTEGER, locationId INTEGER, guideId INTEGER, mediaTypeId INTEGER, position INTEGER, mediaUrl TEXT, mediaAuthor TEXT, mediaTitle TEXT);
CREATE TABLE LocationType (locationTypeId INTEGER, locationTypeGroupId INTEGER, language TEXT, name TEXT);
CREATE TABLE LocationTypeGroup (locationTypeGroupId INTEGER, language TEXT, name TEXT);
CREATE TABLE MapBoundaries (guideId INTEGER, locationId INTEGER, upperLeftLatitude REAL, upperLeftLongitude REAL, bottomRightLatitude REAL, bottomRightLongitude REAL);
CREATE TABLE CategoryLocationMapping (categoryId INTEGER, locationId INTEGER, guideId INTEGER, tripId INTEGER, language TEXT);
CREATE TABLE LocationPath (locationId INTEGER, guideId INTEGER, path TEXT);
CREATE TABLE GuideMetaData (guideId INTEGER, tripId INTEGER, language TEXT, key TEXT, value TEXT);
CREATE TABLE LocationFactFilterable (locationTypeId INTEGER, factType INTEGER, language TEXT, position INTEGER, title TEXT, isPriceRange INTEGER, filterValues TEXT, minValue INTEGER, maxValue INTEGER);
INSERT INTO guide (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, marketProductCode, partnerId, productType) VALUES
  (1001, 1001, 0, 48.2082, 16.3738, 2, 7, 1, 'Vienna', 'en', 'com.garsavex.guide.1001', NULL, 1),
  (1001, 1001, 0, 48.2082, 16.3738, 2, 7, 1, 'Wien', 'de', 'com.garsavex.guide.1001', NULL, 1),
  (1002, 1002, 0, 38.7223, -9.1393, 2, 7, 1, 'Lisbon', 'en', 'com.garsavex.guide.1002', NULL, 2),
  (1002, 1002, 0, 38.7223, -9.1393, 2, 7, 1, 'Lissabon', 'de', 'com.garsavex.guide.1002', NULL, 2),
  (1003, 1003, 0, 41.9028, 12.4964, 2, 7, 1, 'Rome', 'en', 'com.garsavex.guide.1003', NULL, 1),
  (1003, 1003, 0, 41.9028, 12.4964, 2, 7, 1, 'Rom', 'de', 'com.garsavex.guide.1003', NULL, 1);
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (1000000004, 1001, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Attractions', 'en', 0, 0, 0, 1001, 1000000004, 1, 1, 3, NULL),
  (2001, 1001, 0, 48.2085, 16.3731, 1, 101, 1, 0, NULL, 'St. Stephen''s Cathedral', 'en', 0, 1001, 1001, 1000000004, 2001, 1, 2, 0, 'Church'),
  (2002, 1001, 0, 48.1845, 16.3122, 1, 102, 1, 0, NULL, 'Schönbrunn Palace', 'en', 1, 1001, 1001, 1000000004, 2002, 1, 2, 0, 'Palace'),
  (2003, 1001, 0, 48.1986, 16.363, 1, 103, 1, 0, NULL, 'Naschmarkt', 'en', 2, 1001, 1001, 1000000004, 2003, 1, 2, 0, 'Market'),
  (1000000004, 1001, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Sehenswürdigkeiten', 'de', 0, 0, 0, 1001, 1000000004, 1, 1, 3, NULL),
  (2001, 1001, 0, 48.2085, 16.3731, 1, 101, 1, 0, NULL, 'Stephansdom', 'de', 0, 1001, 1001, 1000000004, 2001, 1, 2, 0, 'Kirche'),
  (2002, 1001, 0, 48.1845, 16.3122, 1, 102, 1, 0, NULL, 'Schloss Schönbrunn', 'de', 1, 1001, 1001, 1000000004, 2002, 1, 2, 0, 'Schloss'),
  (2003, 1001, 0, 48.1986, 16.363, 1, 103, 1, 0, NULL, 'Naschmarkt', 'de', 2, 1001, 1001, 1000000004, 2003, 1, 2, 0, 'Markt'),
  (1000000004, 1002, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Attractions', 'en', 0, 0, 0, 1002, 1000000004, 2, 1, 2, NULL),
  (2101, 1002, 0, 38.6916, -9.216, 1, 104, 1, 0, NULL, 'Belém Tower', 'en', 0, 1002, 1002, 1000000004, 2101, 2, 2, 0, 'Monument'),
  (2102, 1002, 0, 38.7118, -9.13, 1, 105, 1, 0, NULL, 'Alfama', 'en', 1, 1002, 1002, 1000000004, 2102, 2, 2, 0, 'District'),
  (1000000004, 1002, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Sehenswürdigkeiten', 'de', 0, 0, 0, 1002, 1000000004, 2, 1, 2, NULL),
  (2101, 1002, 0, 38.6916, -9.216, 1, 104, 1, 0, NULL, 'Turm von Belém', 'de', 0, 1002, 1002, 1000000004, 2101, 2, 2, 0, 'Denkmal'),
  (2102, 1002, 0, 38.7118, -9.13, 1, 105, 1, 0, NULL, 'Alfama', 'de', 1, 1002, 1002, 1000000004, 2102, 2, 2, 0, 'Viertel'),
  (1000000004, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Attractions', 'en', 0, 0, 0, 1003, 1000000004, 1, 1, 2, NULL),
  (2201, 1003, 0, 41.8902, 12.4922, 1, 104, 1, 0, NULL, 'Colosseum', 'en', 0, 1003, 1003, 1000000004, 2201, 1, 2, 0, 'Monument'),
  (2202, 1003, 0, 41.8986, 12.4769, 1, 101, 1, 0, NULL, 'Pantheon', 'en', 1, 1003, 1003, 1000000004, 2202, 1, 2, 0, 'Church'),
  (1000000004, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'attractions', 'Sehenswürdigkeiten', 'de', 0, 0, 0, 1003, 1000000004, 1, 1, 2, NULL),
  (2201, 1003, 0, 41.8902, 12.4922, 1, 104, 1, 0, NULL, 'Kolosseum', 'de', 0, 1003, 1003, 1000000004, 2201, 1, 2, 0, 'Denkmal'),
  (2202, 1003, 0, 41.8986, 12.4769, 1, 101, 1, 0, NULL, 'Pantheon', 'de', 1, 1003, 1003, 1000000004, 2202, 1, 2, 0, 'Kirche');
INSERT INTO GuideLocation (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, categorySubName, ranking) VALUES
  (2001, 1001, 0, 48.2085, 16.3731, 1, 101, 1, 'St. Stephen''s Cathedral', 'en', 'Church', 3),
  (2002, 1001, 0, 48.1845, 16.3122, 1, 102, 1, 'Schönbrunn Palace', 'en', 'Palace', 2),
  (2003, 1001, 0, 48.1986, 16.363, 1, 103, 1, 'Naschmarkt', 'en', 'Market', 1),
  (2001, 1001, 0, 48.2085, 16.3731, 1, 101, 1, 'Stephansdom', 'de', 'Kirche', 3),
  (2002, 1001, 0, 48.1845, 16.3122, 1, 102, 1, 'Schloss Schönbrunn', 'de', 'Schloss', 2),
  (2003, 1001, 0, 48.1986, 16.363, 1, 103, 1, 'Naschmarkt', 'de', 'Markt', 1),
  (2101, 1002, 0, 38.6916, -9.216, 1, 104, 1, 'Belém Tower', 'en', 'Monument', 2),
  (2102, 1002, 0, 38.7118, -9.13, 1, 105, 1, 'Alfama', 'en', 'District', 1),
  (2101, 1002, 0, 38.6916, -9.216, 1, 104, 1, 'Turm von Belém', 'de', 'Denkmal', 2),
  (2102, 1002, 0, 38.7118, -9.13, 1, 105, 1, 'Alfama', 'de', 'Viertel', 1),
  (2201, 1003, 0, 41.8902, 12.4922, 1, 104, 1, 'Colosseum', 'en', 'Monument', 2),
  (2202, 1003, 0, 41.8986, 12.4769, 1, 101, 1, 'Pantheon', 'en', 'Church', 1),
  (2201, 1003, 0, 41.8902, 12.4922, 1, 104, 1, 'Kolosseum', 'de', 'Denkmal', 2),
  (2202, 1003, 0, 41.8986, 12.4769, 1, 101, 1, 'Pantheon', 'de', 'Kirche', 1);
INSERT INTO Texts (locationId, guideId, tripId, language, name, shortName, parentsName, categorySubName, teaser, description) VALUES
  (1001, 1001, 0, 'en', 'Vienna', 'Vienna', 'Austria', 'City', 'Vienna', 'Vienna'),
  (2001, 1001, 0, 'en', 'St. Stephen''s Cathedral', 'St. Stephen''s Cathedral', 'Vienna', 'Church', 'Gothic cathedral in the old town.', 'Gothic cathedral in the old town.'),
  (2002, 1001, 0, 'en', 'Schönbrunn Palace', 'Schönbrunn Palace', 'Vienna', 'Palace', 'Imperial summer residence.', 'Imperial summer residence.'),
  (2003, 1001, 0, 'en', 'Naschmarkt', 'Naschmarkt', 'Vienna', 'Market', 'Open-air market with food stalls.', 'Open-air market with food stalls.'),
  (1001, 1001, 0, 'de', 'Wien', 'Wien', 'Österreich', 'Stadt', 'Wien', 'Wien'),
  (2001, 1001, 0, 'de', 'Stephansdom', 'Stephansdom', 'Wien', 'Kirche', 'Gotischer Dom in der Altstadt.', 'Gotischer Dom in der Altstadt.'),
  (2002, 1001, 0, 'de', 'Schloss Schönbrunn', 'Schloss Schönbrunn', 'Wien', 'Schloss', 'Kaiserliche Sommerresidenz.', 'Kaiserliche Sommerresidenz.'),
  (2003, 1001, 0, 'de', 'Naschmarkt', 'Naschmarkt', 'Wien', 'Markt', 'Markt unter freiem Himmel mit Essensständen.', 'Markt unter freiem Himmel mit Essensständen.'),
  (1002, 1002, 0, 'en', 'Lisbon', 'Lisbon', 'Portugal', 'City', 'Lisbon', 'Lisbon'),
  (2101, 1002, 0, 'en', 'Belém Tower', 'Belém Tower', 'Lisbon', 'Monument', 'Fortified tower on the Tagus.', 'Fortified tower on the Tagus.'),
  (2102, 1002, 0, 'en', 'Alfama', 'Alfama', 'Lisbon', 'District', 'Old quarter with narrow lanes.', 'Old quarter with narrow lanes.'),
  (1002, 1002, 0, 'de', 'Lissabon', 'Lissabon', 'Portugal', 'Stadt', 'Lissabon', 'Lissabon'),
  (2101, 1002, 0, 'de', 'Turm von Belém', 'Turm von Belém', 'Lissabon', 'Denkmal', 'Befestigter Turm am Tejo.', 'Befestigter Turm am Tejo.'),
  (2102, 1002, 0, 'de', 'Alfama', 'Alfama', 'Lissabon', 'Viertel', 'Altstadtviertel mit engen Gassen.', 'Altstadtviertel mit engen Gassen.'),
  (1003, 1003, 0, 'en', 'Rome', 'Rome', 'Italy', 'City', 'Rome', 'Rome'),
  (2201, 1003, 0, 'en', 'Colosseum', 'Colosseum', 'Rome', 'Monument', 'Ancient amphitheatre.', 'Ancient amphitheatre.'),
  (2202, 1003, 0, 'en', 'Pantheon', 'Pantheon', 'Rome', 'Church', 'Roman temple with a great dome.', 'Roman temple with a great dome.'),
  (1003, 1003, 0, 'de', 'Rom', 'Rom', 'Italien', 'Stadt', 'Rom', 'Rom'),
  (2201, 1003, 0, 'de', 'Kolosseum', 'Kolosseum', 'Rom', 'Denkmal', 'Antikes Amphitheater.', 'Antikes Amphitheater.'),
  (2202, 1003, 0, 'de', 'Pantheon', 'Pantheon', 'Rom', 'Kirche', 'Römischer Tempel mit großer Kuppel.', 'Römischer Tempel mit großer Kuppel.'),
  (1000000004, 1001, 0, 'en', 'Attractions', 'Attractions', 'Vienna', NULL, 'The sights of Vienna.', 'The sights of Vienna.'),
  (1000000004, 1001, 0, 'de', 'Sehenswürdigkeiten', 'Sehenswürdigkeiten', 'Wien', NULL, 'Das Sehenswerte in Wien.', 'Das Sehenswerte in Wien.'),
  (1000000004, 1002, 0, 'en', 'Attractions', 'Attractions', 'Lisbon', NULL, 'The sights of Lisbon.', 'The sights of Lisbon.'),
  (1000000004, 1002, 0, 'de', 'Sehenswürdigkeiten', 'Sehenswürdigkeiten', 'Lissabon', NULL, 'Das Sehenswerte in Lissabon.', 'Das Sehenswerte in Lissabon.'),
  (1000000004, 1003, 0, 'en', 'Attractions', 'Attractions', 'Rome', NULL, 'The sights of Rome.', 'The sights of Rome.'),
  (1000000004, 1003, 0, 'de', 'Sehenswürdigkeiten', 'Sehenswürdigkeiten', 'Rom', NULL, 'Das Sehenswerte in Rom.', 'Das Sehenswerte in Rom.');
INSERT INTO Fact (locationId, guideId, language, typeId, value, position) VALUES
  (2001, 1001, 'en', 1, 'St. Stephen''s Cathedral, Vienna', 0),
  (2002, 1001, 'en', 1, 'Schönbrunn Palace, Vienna', 0),
  (2003, 1001, 'en', 1, 'Naschmarkt, Vienna', 0),
  (2001, 1001, 'de', 1, 'Stephansdom, Wien', 0),
  (2002, 1001, 'de', 1, 'Schloss Schönbrunn, Wien', 0),
  (2003, 1001, 'de', 1, 'Naschmarkt, Wien', 0),
  (2101, 1002, 'en', 1, 'Belém Tower, Lisbon', 0),
  (2102, 1002, 'en', 1, 'Alfama, Lisbon', 0),
  (2101, 1002, 'de', 1, 'Turm von Belém, Lissabon', 0),
  (2102, 1002, 'de', 1, 'Alfama, Lissabon', 0),
  (2201, 1003, 'en', 1, 'Colosseum, Rome', 0),
  (2202, 1003, 'en', 1, 'Pantheon, Rome', 0),
  (2201, 1003, 'de', 1, 'Kolosseum, Rom', 0),
  (2202, 1003, 'de', 1, 'Pantheon, Rom', 0);
INSERT INTO LocationMedia (mediaId, locationId, guideId, mediaTypeId, position, mediaUrl, mediaAuthor, mediaTitle) VALUES
  (60001, 2001, 1001, 1, 0, NULL, 'A. Huber', 'St. Stephen''s Cathedral'),
  (60002, 2002, 1001, 1, 0, NULL, 'B. Gruber', 'Schönbrunn Palace'),
  (60003, 2003, 1001, 1, 0, NULL, 'A. Huber', 'Naschmarkt'),
  (50001, 1001, 1001, 1, 0, NULL, 'A. Huber', 'Vienna'),
  (60101, 2101, 1002, 1, 0, NULL, 'C. Silva', 'Belém Tower'),
  (60102, 2102, 1002, 1, 0, NULL, 'D. Costa', 'Alfama'),
  (50002, 1002, 1002, 1, 0, NULL, 'C. Silva', 'Lisbon'),
  (60201, 2201, 1003, 1, 0, NULL, 'E. Rossi', 'Colosseum'),
  (60202, 2202, 1003, 1, 0, NULL, 'E. Rossi', 'Pantheon'),
  (50003, 1003, 1003, 1, 0, NULL, 'E. Rossi', 'Rome');
INSERT INTO LocationType (locationTypeId, locationTypeGroupId, language, name) VALUES
  (101, 1, 'en', 'Church'),
  (101, 1, 'de', 'Kirche'),
  (102, 1, 'en', 'Palace'),
  (102, 1, 'de', 'Schloss'),
  (103, 1, 'en', 'Market'),
  (103, 1, 'de', 'Markt'),
  (104, 1, 'en', 'Monument'),
  (104, 1, 'de', 'Denkmal'),
  (105, 1, 'en', 'District'),
  (105, 1, 'de', 'Viertel'),
  (7, 2, 'en', 'City'),
  (7, 2, 'de', 'Stadt');
INSERT INTO LocationTypeGroup (locationTypeGroupId, language, name) VALUES
  (1, 'en', 'Sights'),
  (1, 'de', 'Sehenswertes'),
  (2, 'en', 'Places'),
  (2, 'de', 'Orte');
INSERT INTO LocationFactFilterable (locationTypeId, factType, language, position, title, isPriceRange, filterValues, minValue, maxValue) VALUES
  (101, 8, 'en', 1, 'Style', 0, 'Ancient|Baroque', 0, 0),
  (101, 8, 'de', 1, 'Stil', 0, 'Antike|Barock', 0, 0);
INSERT INTO MapBoundaries (guideId, locationId, upperLeftLatitude, upperLeftLongitude, bottomRightLatitude, bottomRightLongitude) VALUES
  (1001, 1001, 48.32, 16.18, 48.1, 16.58),
  (1002, 1002, 38.8, -9.25, 38.65, -9.05),
  (1003, 1003, 41.99, 12.37, 41.8, 12.61);
INSERT INTO CategoryLocationMapping (categoryId, locationId, guideId, tripId, language) VALUES
  (1000000004, 2001, 1001, 0, 'en'),
  (1000000004, 2002, 1001, 0, 'en'),
  (1000000004, 2003, 1001, 0, 'en'),
  (1000000004, 2001, 1001, 0, 'de'),
  (1000000004, 2002, 1001, 0, 'de'),
  (1000000004, 2003, 1001, 0, 'de'),
  (1000000004, 2101, 1002, 0, 'en'),
  (1000000004, 2102, 1002, 0, 'en'),
  (1000000004, 2101, 1002, 0, 'de'),
  (1000000004, 2102, 1002, 0, 'de'),
  (1000000004, 2201, 1003, 0, 'en'),
  (1000000004, 2202, 1003, 0, 'en'),
  (1000000004, 2201, 1003, 0, 'de'),
  (1000000004, 2202, 1003, 0, 'de');
-- The sights of Rome that the travel quiz asks about (attractions with an image; 50, the ten questions of five
-- answers of its Hard level); shown in no chapter.
INSERT INTO LocationType (locationTypeId, locationTypeGroupId, language, name) VALUES
  (106, 2, 'en', 'Sight'),
  (106, 2, 'de', 'Sehenswürdigkeit');
INSERT INTO GuideLocation (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, categorySubName, ranking) VALUES
  (2211, 1003, 0, 41.9028, 12.5144, 2, 106, 1, 'Trevi Fountain', 'en', 'Sight', 0),
  (2211, 1003, 0, 41.9028, 12.5144, 2, 106, 1, 'Trevi-Brunnen', 'de', 'Sehenswürdigkeit', 0),
  (2212, 1003, 0, 41.9105, 12.5102, 2, 106, 1, 'Spanish Steps', 'en', 'Sight', 0),
  (2212, 1003, 0, 41.9105, 12.5102, 2, 106, 1, 'Spanische Treppe', 'de', 'Sehenswürdigkeit', 0),
  (2213, 1003, 0, 41.9146, 12.4995, 2, 106, 1, 'Piazza Navona', 'en', 'Sight', 0),
  (2213, 1003, 0, 41.9146, 12.4995, 2, 106, 1, 'Piazza Navona', 'de', 'Sehenswürdigkeit', 0),
  (2214, 1003, 0, 41.9132, 12.4873, 2, 106, 1, 'Roman Forum', 'en', 'Sight', 0),
  (2214, 1003, 0, 41.9132, 12.4873, 2, 106, 1, 'Forum Romanum', 'de', 'Sehenswürdigkeit', 0),
  (2215, 1003, 0, 41.9068, 12.4794, 2, 106, 1, 'Palatine Hill', 'en', 'Sight', 0),
  (2215, 1003, 0, 41.9068, 12.4794, 2, 106, 1, 'Palatin', 'de', 'Sehenswürdigkeit', 0),
  (2216, 1003, 0, 41.8986, 12.4795, 2, 106, 1, 'Vatican Museums', 'en', 'Sight', 0),
  (2216, 1003, 0, 41.8986, 12.4795, 2, 106, 1, 'Vatikanische Museen', 'de', 'Sehenswürdigkeit', 0),
  (2217, 1003, 0, 41.8923, 12.4876, 2, 106, 1, 'St. Peter''s Basilica', 'en', 'Sight', 0),
  (2217, 1003, 0, 41.8923, 12.4876, 2, 106, 1, 'Petersdom', 'de', 'Sehenswürdigkeit', 0),
  (2218, 1003, 0, 41.891, 12.4998, 2, 106, 1, 'Castel Sant''Angelo', 'en', 'Sight', 0),
  (2218, 1003, 0, 41.891, 12.4998, 2, 106, 1, 'Castel Sant''Angelo', 'de', 'Sehenswürdigkeit', 0),
  (2219, 1003, 0, 41.8952, 12.5104, 2, 106, 1, 'Villa Borghese', 'en', 'Sight', 0),
  (2219, 1003, 0, 41.8952, 12.5104, 2, 106, 1, 'Villa Borghese', 'de', 'Sehenswürdigkeit', 0),
  (2220, 1003, 0, 41.903, 12.5144, 2, 106, 1, 'Trastevere', 'en', 'Sight', 0),
  (2220, 1003, 0, 41.903, 12.5144, 2, 106, 1, 'Trastevere', 'de', 'Sehenswürdigkeit', 0),
  (2221, 1003, 0, 41.9107, 12.51, 2, 106, 1, 'Circus Maximus', 'en', 'Sight', 0),
  (2221, 1003, 0, 41.9107, 12.51, 2, 106, 1, 'Circus Maximus', 'de', 'Sehenswürdigkeit', 0),
  (2222, 1003, 0, 41.9147, 12.4992, 2, 106, 1, 'Baths of Caracalla', 'en', 'Sight', 0),
  (2222, 1003, 0, 41.9147, 12.4992, 2, 106, 1, 'Caracalla-Thermen', 'de', 'Sehenswürdigkeit', 0),
  (2223, 1003, 0, 41.9131, 12.4871, 2, 106, 1, 'Capitoline Museums', 'en', 'Sight', 0),
  (2223, 1003, 0, 41.9131, 12.4871, 2, 106, 1, 'Kapitolinische Museen', 'de', 'Sehenswürdigkeit', 0),
  (2224, 1003, 0, 41.9066, 12.4793, 2, 106, 1, 'Altare della Patria', 'en', 'Sight', 0),
  (2224, 1003, 0, 41.9066, 12.4793, 2, 106, 1, 'Altare della Patria', 'de', 'Sehenswürdigkeit', 0),
  (2225, 1003, 0, 41.8984, 12.4797, 2, 106, 1, 'Campo de'' Fiori', 'en', 'Sight', 0),
  (2225, 1003, 0, 41.8984, 12.4797, 2, 106, 1, 'Campo de'' Fiori', 'de', 'Sehenswürdigkeit', 0),
  (2226, 1003, 0, 41.8922, 12.4878, 2, 106, 1, 'Piazza del Popolo', 'en', 'Sight', 0),
  (2226, 1003, 0, 41.8922, 12.4878, 2, 106, 1, 'Piazza del Popolo', 'de', 'Sehenswürdigkeit', 0),
  (2227, 1003, 0, 41.891, 12.5001, 2, 106, 1, 'Santa Maria Maggiore', 'en', 'Sight', 0),
  (2227, 1003, 0, 41.891, 12.5001, 2, 106, 1, 'Santa Maria Maggiore', 'de', 'Sehenswürdigkeit', 0),
  (2228, 1003, 0, 41.8954, 12.5105, 2, 106, 1, 'Lateran Basilica', 'en', 'Sight', 0),
  (2228, 1003, 0, 41.8954, 12.5105, 2, 106, 1, 'Lateranbasilika', 'de', 'Sehenswürdigkeit', 0),
  (2229, 1003, 0, 41.9032, 12.5144, 2, 106, 1, 'Appian Way', 'en', 'Sight', 0),
  (2229, 1003, 0, 41.9032, 12.5144, 2, 106, 1, 'Via Appia', 'de', 'Sehenswürdigkeit', 0),
  (2230, 1003, 0, 41.9108, 12.5098, 2, 106, 1, 'Mouth of Truth', 'en', 'Sight', 0),
  (2230, 1003, 0, 41.9108, 12.5098, 2, 106, 1, 'Mund der Wahrheit', 'de', 'Sehenswürdigkeit', 0),
  (2231, 1003, 0, 41.9147, 12.4989, 2, 106, 1, 'Largo di Torre Argentina', 'en', 'Sight', 0),
  (2231, 1003, 0, 41.9147, 12.4989, 2, 106, 1, 'Largo di Torre Argentina', 'de', 'Sehenswürdigkeit', 0),
  (2232, 1003, 0, 41.9129, 12.4868, 2, 106, 1, 'Aventine Keyhole', 'en', 'Sight', 0),
  (2232, 1003, 0, 41.9129, 12.4868, 2, 106, 1, 'Schlüsselloch des Aventin', 'de', 'Sehenswürdigkeit', 0),
  (2233, 1003, 0, 41.9064, 12.4792, 2, 106, 1, 'Sistine Chapel', 'en', 'Sight', 0),
  (2233, 1003, 0, 41.9064, 12.4792, 2, 106, 1, 'Sixtinische Kapelle', 'de', 'Sehenswürdigkeit', 0),
  (2234, 1003, 0, 41.8982, 12.4798, 2, 106, 1, 'Galleria Borghese', 'en', 'Sight', 0),
  (2234, 1003, 0, 41.8982, 12.4798, 2, 106, 1, 'Galleria Borghese', 'de', 'Sehenswürdigkeit', 0),
  (2235, 1003, 0, 41.8921, 12.4881, 2, 106, 1, 'Theatre of Marcellus', 'en', 'Sight', 0),
  (2235, 1003, 0, 41.8921, 12.4881, 2, 106, 1, 'Marcellustheater', 'de', 'Sehenswürdigkeit', 0),
  (2236, 1003, 0, 41.8911, 12.5003, 2, 106, 1, 'Janiculum Hill', 'en', 'Sight', 0),
  (2236, 1003, 0, 41.8911, 12.5003, 2, 106, 1, 'Gianicolo', 'de', 'Sehenswürdigkeit', 0),
  (2237, 1003, 0, 41.8955, 12.5107, 2, 106, 1, 'Quirinal Palace', 'en', 'Sight', 0),
  (2237, 1003, 0, 41.8955, 12.5107, 2, 106, 1, 'Quirinalspalast', 'de', 'Sehenswürdigkeit', 0),
  (2238, 1003, 0, 41.9034, 12.5144, 2, 106, 1, 'Ara Pacis', 'en', 'Sight', 0),
  (2238, 1003, 0, 41.9034, 12.5144, 2, 106, 1, 'Ara Pacis', 'de', 'Sehenswürdigkeit', 0),
  (2239, 1003, 0, 41.911, 12.5096, 2, 106, 1, 'Catacombs of San Callisto', 'en', 'Sight', 0),
  (2239, 1003, 0, 41.911, 12.5096, 2, 106, 1, 'Calixtus-Katakomben', 'de', 'Sehenswürdigkeit', 0),
  (2240, 1003, 0, 41.9147, 12.4986, 2, 106, 1, 'Pyramid of Cestius', 'en', 'Sight', 0),
  (2240, 1003, 0, 41.9147, 12.4986, 2, 106, 1, 'Cestius-Pyramide', 'de', 'Sehenswürdigkeit', 0),
  (2241, 1003, 0, 41.896, 12.4823, 2, 106, 1, 'Piazza Venezia', 'en', 'Sight', 0),
  (2241, 1003, 0, 41.896, 12.4823, 2, 106, 1, 'Piazza Venezia', 'de', 'Sehenswürdigkeit', 0),
  (2242, 1003, 0, 41.8894, 12.47, 2, 106, 1, 'Santa Maria in Trastevere', 'en', 'Sight', 0),
  (2242, 1003, 0, 41.8894, 12.47, 2, 106, 1, 'Santa Maria in Trastevere', 'de', 'Sehenswürdigkeit', 0),
  (2243, 1003, 0, 41.8894, 12.4976, 2, 106, 1, 'San Clemente', 'en', 'Sight', 0),
  (2243, 1003, 0, 41.8894, 12.4976, 2, 106, 1, 'San Clemente', 'de', 'Sehenswürdigkeit', 0),
  (2244, 1003, 0, 41.9028, 12.4979, 2, 106, 1, 'Terme di Diocleziano', 'en', 'Sight', 0),
  (2244, 1003, 0, 41.9028, 12.4979, 2, 106, 1, 'Terme di Diocleziano', 'de', 'Sehenswürdigkeit', 0),
  (2245, 1003, 0, 41.9034, 12.4901, 2, 106, 1, 'Palazzo Barberini', 'en', 'Sight', 0),
  (2245, 1003, 0, 41.9034, 12.4901, 2, 106, 1, 'Palazzo Barberini', 'de', 'Sehenswürdigkeit', 0),
  (2246, 1003, 0, 41.8935, 12.467, 2, 106, 1, 'Villa Farnesina', 'en', 'Sight', 0),
  (2246, 1003, 0, 41.8935, 12.467, 2, 106, 1, 'Villa Farnesina', 'de', 'Sehenswürdigkeit', 0),
  (2247, 1003, 0, 41.8981, 12.4816, 2, 106, 1, 'Palazzo Doria Pamphilj', 'en', 'Sight', 0),
  (2247, 1003, 0, 41.8981, 12.4816, 2, 106, 1, 'Palazzo Doria Pamphilj', 'de', 'Sehenswürdigkeit', 0),
  (2248, 1003, 0, 41.8898, 12.4906, 2, 106, 1, 'Arco di Costantino', 'en', 'Sight', 0),
  (2248, 1003, 0, 41.8898, 12.4906, 2, 106, 1, 'Arco di Costantino', 'de', 'Sehenswürdigkeit', 0),
  (2249, 1003, 0, 41.8958, 12.4862, 2, 106, 1, 'Mercati di Traiano', 'en', 'Sight', 0),
  (2249, 1003, 0, 41.8958, 12.4862, 2, 106, 1, 'Mercati di Traiano', 'de', 'Sehenswürdigkeit', 0),
  (2250, 1003, 0, 41.906, 12.4763, 2, 106, 1, 'Mausoleo di Augusto', 'en', 'Sight', 0),
  (2250, 1003, 0, 41.906, 12.4763, 2, 106, 1, 'Mausoleo di Augusto', 'de', 'Sehenswürdigkeit', 0),
  (2251, 1003, 0, 41.9045, 12.4887, 2, 106, 1, 'Cripta dei Cappuccini', 'en', 'Sight', 0),
  (2251, 1003, 0, 41.9045, 12.4887, 2, 106, 1, 'Cripta dei Cappuccini', 'de', 'Sehenswürdigkeit', 0),
  (2252, 1003, 0, 41.898, 12.4779, 2, 106, 1, 'Santa Maria sopra Minerva', 'en', 'Sight', 0),
  (2252, 1003, 0, 41.898, 12.4779, 2, 106, 1, 'Santa Maria sopra Minerva', 'de', 'Sehenswürdigkeit', 0),
  (2253, 1003, 0, 41.8876, 12.476, 2, 106, 1, 'Santa Cecilia', 'en', 'Sight', 0),
  (2253, 1003, 0, 41.8876, 12.476, 2, 106, 1, 'Santa Cecilia', 'de', 'Sehenswürdigkeit', 0),
  (2254, 1003, 0, 41.8937, 12.493, 2, 106, 1, 'San Pietro in Vincoli', 'en', 'Sight', 0),
  (2254, 1003, 0, 41.8937, 12.493, 2, 106, 1, 'San Pietro in Vincoli', 'de', 'Sehenswürdigkeit', 0),
  (2255, 1003, 0, 41.9, 12.48, 2, 106, 1, 'Piazza di Pietra', 'en', 'Sight', 0),
  (2255, 1003, 0, 41.9, 12.48, 2, 106, 1, 'Piazza di Pietra', 'de', 'Sehenswürdigkeit', 0),
  (2256, 1003, 0, 41.9011, 12.4726, 2, 106, 1, 'Palazzo Altemps', 'en', 'Sight', 0),
  (2256, 1003, 0, 41.9011, 12.4726, 2, 106, 1, 'Palazzo Altemps', 'de', 'Sehenswürdigkeit', 0),
  (2257, 1003, 0, 41.8775, 12.4753, 2, 106, 1, 'Mercato di Testaccio', 'en', 'Sight', 0),
  (2257, 1003, 0, 41.8775, 12.4753, 2, 106, 1, 'Mercato di Testaccio', 'de', 'Sehenswürdigkeit', 0),
  (2258, 1003, 0, 41.8949, 12.4707, 2, 106, 1, 'Piazza Farnese', 'en', 'Sight', 0),
  (2258, 1003, 0, 41.8949, 12.4707, 2, 106, 1, 'Piazza Farnese', 'de', 'Sehenswürdigkeit', 0),
  (2259, 1003, 0, 41.8846, 12.4797, 2, 106, 1, 'Giardino degli Aranci', 'en', 'Sight', 0),
  (2259, 1003, 0, 41.8846, 12.4797, 2, 106, 1, 'Giardino degli Aranci', 'de', 'Sehenswürdigkeit', 0),
  (2260, 1003, 0, 41.8762, 12.4798, 2, 106, 1, 'Cimitero Acattolico', 'en', 'Sight', 0),
  (2260, 1003, 0, 41.8762, 12.4798, 2, 106, 1, 'Cimitero Acattolico', 'de', 'Sehenswürdigkeit', 0);
-- Rome's own chapters: the travel quiz, the phrasebook and the hop-on hop-off tickets.
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (1000000031, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'phrasebook', 'Phrasebook', 'en', 2, 0, 0, 1003, 1000000031, 1, 1, 0, NULL),
  (1000000032, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'travel_quiz', 'Travel quiz', 'en', 1, 0, 0, 1003, 1000000032, 1, 1, 0, NULL),
  (1201160488, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'hoho_tickets', 'Tickets', 'en', 3, 0, 0, 1003, 1201160488, 1, 1, 0, NULL),
  (1000000031, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'phrasebook', 'Sprachführer', 'de', 2, 0, 0, 1003, 1000000031, 1, 1, 0, NULL),
  (1000000032, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'travel_quiz', 'Reisequiz', 'de', 1, 0, 0, 1003, 1000000032, 1, 1, 0, NULL),
  (1201160488, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'hoho_tickets', 'Tickets', 'de', 3, 0, 0, 1003, 1201160488, 1, 1, 0, NULL);
INSERT INTO GuideMetaData (guideId, tripId, language, key, value) VALUES
  (1001, 0, 'en', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1001, 0, 'en', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1001, 0, 'en', 'pgr_is_guide_restricted_remote', '1'),
  (1001, 0, 'de', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1001, 0, 'de', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1001, 0, 'de', 'pgr_is_guide_restricted_remote', '1'),
  (1002, 0, 'en', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1002, 0, 'en', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1002, 0, 'en', 'pgr_is_guide_restricted_remote', '1'),
  (1002, 0, 'de', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1002, 0, 'de', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1002, 0, 'de', 'pgr_is_guide_restricted_remote', '1'),
  (1003, 0, 'en', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1003, 0, 'en', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1003, 0, 'en', 'pgr_is_guide_restricted_remote', '1'),
  (1003, 0, 'de', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (1003, 0, 'de', 'pgr_restricted_poi_list_display_mode', 'locked'),
  (1003, 0, 'de', 'pgr_is_guide_restricted_remote', '1');
INSERT INTO LocationPath (locationId, guideId, path) VALUES
  (2001, 1001, '/1001/2001/'), (2002, 1001, '/1001/2002/'), (2003, 1001, '/1001/2003/'),
  (2201, 1003, '/1003/1000000004/2201/'), (2202, 1003, '/1003/1000000004/2202/');
INSERT INTO LocationType (locationTypeId, locationTypeGroupId, language, name) VALUES
  (20, 3, 'en', 'Hotel'), (20, 3, 'de', 'Hotel'), (301, 4, 'en', 'Restaurant'), (301, 4, 'de', 'Restaurant'),
  (401, 5, 'en', 'Bar'), (401, 5, 'de', 'Bar'), (501, 6, 'en', 'Shop'), (501, 6, 'de', 'Geschäft');
INSERT INTO LocationTypeGroup (locationTypeGroupId, language, name) VALUES
  (3, 'en', 'Stay'), (3, 'de', 'Übernachten'), (4, 'en', 'Eat'), (4, 'de', 'Essen'),
  (5, 'en', 'Nightlife'), (5, 'de', 'Nachtleben'), (6, 'en', 'Shopping'), (6, 'de', 'Einkaufen');
-- Contact and opening hours of a place, and the reviews users wrote of places (more join as users send them).
INSERT INTO Fact (locationId, guideId, language, typeId, value, position, typeName, isUserFacing) VALUES
  (2002, 1001, 'en', 2, '+43 1 81113 239', 1, 'Phone', 1),
  (2002, 1001, 'en', 4, 'www.schoenbrunn.at', 2, 'Website', 1),
  (2002, 1001, 'en', 5, 'Daily 08:30-17:30', 3, 'Opening hours', 1),
  (2002, 1001, 'de', 2, '+43 1 81113 239', 1, 'Telefon', 1),
  (2002, 1001, 'de', 4, 'www.schoenbrunn.at', 2, 'Webseite', 1),
  (2002, 1001, 'de', 5, 'Täglich 08:30-17:30', 3, 'Öffnungszeiten', 1);
CREATE TABLE Review (reviewId INTEGER PRIMARY KEY, locationId INTEGER, guideId INTEGER, authorId INTEGER, authorName TEXT, creationTime TEXT, reviewText TEXT);
INSERT INTO Review (reviewId, locationId, guideId, authorId, authorName, creationTime, reviewText) VALUES
  (900001, 2002, 1001, 0, 'traveller_anna', '2026-05-02 10:15:00', 'Go early, the gardens are quiet before ten.'),
  (900002, 2002, 1001, 0, 'markus_w', '2026-06-11 16:40:00', 'The Grand Tour is worth the extra rooms.'),
  (900003, 2201, 1003, 0, 'giulia_r', '2026-04-20 09:05:00', 'Book the underground levels ahead.');
UPDATE Texts SET description = 'The imperial summer residence of the Habsburgs, with 1,441 rooms, of which forty can be visited. The baroque palace was rebuilt under Maria Theresa in the 18th century. Its park holds the Gloriette on the hill, a maze, the palm house and the oldest zoo in the world, opened in 1752. Come early to see the gardens before the tour groups arrive.' WHERE locationId = 2002 AND language = 'en';
-- Rome's guided tours: a tour's page (its external link, on this server: {server}) and an expired tour the tours list leaves out.
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (1000000607, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'guided_tours', 'Guided tours', 'en', 4, 0, 0, 1003, 1000000607, 1, 1, 2, NULL),
  (2251, 1003, 0, 41.8902, 12.4922, 1, 13, 1, 0, NULL, 'Ancient Rome', 'en', 0, 1003, 1003, 1000000607, 2251, 1, 2, 0, 'Guided tour'),
  (2252, 1003, 0, 41.9064, 12.4792, 1, 13, 1, 0, NULL, 'Vatican at dawn', 'en', 1, 1003, 1003, 1000000607, 2252, 1, 2, 0, 'Guided tour'),
  (1000000607, 1003, 0, 0.0, 0.0, 0, 0, 0, 0, 'guided_tours', 'Führungen', 'de', 4, 0, 0, 1003, 1000000607, 1, 1, 2, NULL),
  (2251, 1003, 0, 41.8902, 12.4922, 1, 13, 1, 0, NULL, 'Antikes Rom', 'de', 0, 1003, 1003, 1000000607, 2251, 1, 2, 0, 'Führung'),
  (2252, 1003, 0, 41.9064, 12.4792, 1, 13, 1, 0, NULL, 'Vatikan im Morgengrauen', 'de', 1, 1003, 1003, 1000000607, 2252, 1, 2, 0, 'Führung');
INSERT INTO Fact (locationId, guideId, language, typeId, value, position, typeName, isUserFacing) VALUES
  (2251, 1003, 'en', 6, '€45.00', 0, 'Rates', 1),
  (2251, 1003, 'en', 10, '{server}/en/tour/T3', 1, 'Link', 1),
  (2251, 1003, 'en', 17, '4102444800', 2, 'Expiration date', 0),
  (2252, 1003, 'en', 6, '€39.00', 0, 'Rates', 1),
  (2252, 1003, 'en', 17, '1500000000', 1, 'Expiration date', 0),
  (2251, 1003, 'de', 6, '45,00 €', 0, 'Preise', 1),
  (2251, 1003, 'de', 10, '{server}/de/tour/T3', 1, 'Link', 1),
  (2251, 1003, 'de', 17, '4102444800', 2, 'Ablaufdatum', 0),
  (2252, 1003, 'de', 6, '39,00 €', 0, 'Preise', 1),
  (2252, 1003, 'de', 17, '1500000000', 1, 'Ablaufdatum', 0);
-- A hotel of Vienna (type 20, the app's hotel type): the trip planner's home base, with a booking offer; in no chapter.
INSERT INTO ViewServerSideChapter (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, iconId, commonName, title, language, position, ancestorViewId, parentViewId, currentViewId, childViewId, contentSourceId, listItemTypeId, possibleChildCount, categorySubName) VALUES
  (2004, 1001, 0, 48.2172, 16.3925, 3, 20, 0, 0, NULL, 'Hotel Praterstern', 'en', 0, 1001, 1001, 1000000007, 2004, 1, 2, 0, 'Hotel'),
  (2004, 1001, 0, 48.2172, 16.3925, 3, 20, 0, 0, NULL, 'Hotel Praterstern', 'de', 0, 1001, 1001, 1000000007, 2004, 1, 2, 0, 'Hotel');
INSERT INTO GuideLocation (locationId, guideId, tripId, latitude, longitude, categoryId, categorySubId, hasImage, name, language, categorySubName, ranking) VALUES
  (2004, 1001, 0, 48.2172, 16.3925, 3, 20, 0, 'Hotel Praterstern', 'en', 'Hotel', 0),
  (2004, 1001, 0, 48.2172, 16.3925, 3, 20, 0, 'Hotel Praterstern', 'de', 'Hotel', 0);
INSERT INTO Texts (locationId, guideId, tripId, language, name, shortName, parentsName, categorySubName, teaser, description) VALUES
  (2004, 1001, 0, 'en', 'Hotel Praterstern', 'Hotel Praterstern', 'Vienna', 'Hotel', 'Hotel near the Prater.', 'Hotel near the Prater.'),
  (2004, 1001, 0, 'de', 'Hotel Praterstern', 'Hotel Praterstern', 'Wien', 'Hotel', 'Hotel beim Prater.', 'Hotel beim Prater.');
INSERT INTO LocationPath (locationId, guideId, path) VALUES (2004, 1001, '/1001/2004/');
