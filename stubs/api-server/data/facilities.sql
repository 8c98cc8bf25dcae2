-- Stand-in replacement of the app's API server, for the tests and the README start: the facilities database.
-- GuideDb runs this script into a new SQLite file for each download and keeps the rows whose guideId and
-- language match the request (Facility carries guideId only for that choice; the app does not read it).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');
CREATE TABLE Facility (facilityId INTEGER PRIMARY KEY, guideId INTEGER, facilityTypeId INTEGER, latitude REAL, longitude REAL, name TEXT, description TEXT);
CREATE TABLE FacilityType (facilityTypeId INTEGER, facilityGroupId INTEGER, language TEXT, name TEXT, minZoomLevel INTEGER);
CREATE TABLE FacilityTypeGroup (facilityGroupId INTEGER, language TEXT, name TEXT);
INSERT INTO Facility (facilityId, guideId, facilityTypeId, latitude, longitude, name, description) VALUES
  (3001, 1001, 201, 48.2088, 16.37, 'Pharmacy Graben', 'Pharmacy Graben (Pharmacy)'),
  (3002, 1001, 202, 48.2003, 16.3696, 'Karlsplatz station', 'Karlsplatz station (Metro)'),
  (3101, 1002, 201, 38.711, -9.138, 'Farmácia Baixa', 'Farmácia Baixa (Pharmacy)'),
  (3201, 1003, 201, 41.901, 12.501, 'Farmacia Termini', 'Farmacia Termini (Pharmacy)');
INSERT INTO FacilityType (facilityTypeId, facilityGroupId, language, name, minZoomLevel) VALUES
  (201, 1, 'en', 'Pharmacy', 12),
  (201, 1, 'de', 'Apotheke', 12),
  (202, 1, 'en', 'Metro', 12),
  (202, 1, 'de', 'U-Bahn', 12);
INSERT INTO FacilityTypeGroup (facilityGroupId, language, name) VALUES
  (1, 'en', 'Services'),
  (1, 'de', 'Dienste');
