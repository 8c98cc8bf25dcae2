-- Stand-in replacement of the app's API server, for the tests and the README start: the phrasebook database.
-- GuideDb runs this script into a new SQLite file for each download and keeps the rows whose guideId and language
-- match the request; the server adds an audio file for each fileName. Columns are those of
-- com.garsavex.models.PhrasebookEntry (guideId only selects the rows). Sections past the first two are paid.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');
CREATE TABLE PhrasebookEntry (id INTEGER PRIMARY KEY, guideId INTEGER, language TEXT, targetLanguage TEXT, sectionName TEXT, sectionCommonName TEXT, position INTEGER, phrase TEXT, translation TEXT, transliteration TEXT, fileName TEXT);
INSERT INTO PhrasebookEntry (id, guideId, language, targetLanguage, sectionName, sectionCommonName, position, phrase, translation, transliteration, fileName) VALUES
  (1, 1003, 'en', 'Italian', 'Basics', 'basics', 0, 'Hello', 'Ciao', 'chow', 'it_hello.wav'),
  (2, 1003, 'en', 'Italian', 'Basics', 'basics', 1, 'Thank you', 'Grazie', 'graht-see-eh', 'it_thanks.wav'),
  (3, 1003, 'en', 'Italian', 'Directions', 'directions', 2, 'Where is the station?', 'Dov''è la stazione?', 'doh-veh lah staht-see-oh-neh', 'it_station.wav'),
  (4, 1003, 'en', 'Italian', 'Directions', 'directions', 3, 'Left or right?', 'Sinistra o destra?', 'see-nee-strah oh deh-strah', 'it_left_right.wav'),
  (5, 1003, 'en', 'Italian', 'Eating out', 'eating_out', 4, 'The bill, please', 'Il conto, per favore', 'eel kohn-toh pehr fah-voh-reh', 'it_bill.wav'),
  (6, 1003, 'de', 'Italienisch', 'Grundlagen', 'basics', 0, 'Hallo', 'Ciao', 'tschau', 'it_hello.wav'),
  (7, 1003, 'de', 'Italienisch', 'Grundlagen', 'basics', 1, 'Danke', 'Grazie', NULL, 'it_thanks.wav'),
  (8, 1003, 'de', 'Italienisch', 'Wegbeschreibung', 'directions', 2, 'Wo ist der Bahnhof?', 'Dov''è la stazione?', NULL, 'it_station.wav'),
  (9, 1003, 'de', 'Italienisch', 'Essen gehen', 'eating_out', 3, 'Die Rechnung, bitte', 'Il conto, per favore', NULL, 'it_bill.wav');
