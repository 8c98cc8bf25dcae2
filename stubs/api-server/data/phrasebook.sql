-- Stand-in replacement of the app's API server, for the tests and the README start: the phrasebook database.
-- GuideDb runs this script into a new SQLite file for each download and keeps the rows whose guideId and language
-- match the request; the server adds an audio file for each fileName. Columns are those of
-- com.garsavex.models.PhrasebookEntry (guideId only selects the rows). Sections past the first two are paid.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');
CREATE TABLE PhrasebookEntry (id INTEGER PRIMARY KEY, guideId INTEGER, language TEXT, targetLanguage TEXT, sectionName TEXT, sectionCommonName TEXT, position INTEGER, phrase TEXT, translation TEXT, transliteration TEXT, fileName TEXT);
INSERT INTO PhrasebookEntry (id, guideId, language, targetLanguage, sectionName, sectionCommonName, position, phrase, translation, transliteration, fileName) VALUES
  (1, 1001, 'en', 'German', 'Basics', 'basics', 0, 'Hello', 'Grüß Gott', 'grüss got', 'de_hello.wav'),
  (2, 1001, 'en', 'German', 'Basics', 'basics', 1, 'Thank you', 'Danke', 'dahn-keh', 'de_thanks.wav'),
  (3, 1001, 'en', 'German', 'Directions', 'directions', 2, 'Where is the station?', 'Wo ist der Bahnhof?', 'voh ist dair bahn-hohf', 'de_station.wav'),
  (4, 1001, 'en', 'German', 'Directions', 'directions', 3, 'Left or right?', 'Links oder rechts?', 'links oh-der rekhts', 'de_left_right.wav'),
  (5, 1001, 'en', 'German', 'Eating out', 'eating_out', 4, 'The bill, please', 'Die Rechnung, bitte', 'dee rekh-noong bit-teh', 'de_bill.wav'),
  (6, 1001, 'de', 'Englisch', 'Grundlagen', 'basics', 0, 'Hallo', 'Hello', NULL, 'en_hello.wav'),
  (7, 1001, 'de', 'Englisch', 'Grundlagen', 'basics', 1, 'Danke', 'Thank you', NULL, 'en_thanks.wav'),
  (8, 1001, 'de', 'Englisch', 'Wegbeschreibung', 'directions', 2, 'Wo ist der Bahnhof?', 'Where is the station?', NULL, 'en_station.wav'),
  (9, 1001, 'de', 'Englisch', 'Essen gehen', 'eating_out', 3, 'Die Rechnung, bitte', 'The bill, please', NULL, 'en_bill.wav');
