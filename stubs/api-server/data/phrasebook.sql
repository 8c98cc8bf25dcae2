-- Stand-in replacement of the app's API server, for the tests and the README start: the phrasebook database.
-- GuideDb runs this script into a new SQLite file for each download and keeps the rows whose guideId and language
-- match the request; the server adds an audio file for each fileName. Columns are those of
-- com.garsavex.models.PhrasebookEntry (guideId only selects the rows). Sections past the first two are paid.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');
CREATE TABLE PhrasebookEntry (id INTEGER PRIMARY KEY, guideId INTEGER, language TEXT, targetLanguage TEXT, sectionName TEXT, sectionCommonName TEXT, position INTEGER, phrase TEXT, translation TEXT, transliteration TEXT, fileName TEXT);
INSERT INTO PhrasebookEntry (id, guideId, language, targetLanguage, sectionName, sectionCommonName, position, phrase, translation, transliteration, fileName) VALUES
  (1, 1002, 'en', 'Portuguese', 'Basics', 'basics', 0, 'Hello', 'Olá', 'oh-lah', 'pt_hello.wav'),
  (2, 1002, 'en', 'Portuguese', 'Basics', 'basics', 1, 'Thank you', 'Obrigado', 'oh-bree-gah-doo', 'pt_thanks.wav'),
  (3, 1002, 'en', 'Portuguese', 'Directions', 'directions', 2, 'Where is the station?', 'Onde fica a estação?', 'ohn-deh fee-kah ah ish-tah-sow', 'pt_station.wav'),
  (4, 1002, 'en', 'Portuguese', 'Directions', 'directions', 3, 'Left or right?', 'Esquerda ou direita?', 'ish-kair-dah oh dee-ray-tah', 'pt_left_right.wav'),
  (5, 1002, 'en', 'Portuguese', 'Eating out', 'eating_out', 4, 'The bill, please', 'A conta, por favor', 'ah kohn-tah poor fah-vor', 'pt_bill.wav'),
  (6, 1002, 'de', 'Portugiesisch', 'Grundlagen', 'basics', 0, 'Hallo', 'Olá', 'oh-lah', 'pt_hello.wav'),
  (7, 1002, 'de', 'Portugiesisch', 'Grundlagen', 'basics', 1, 'Danke', 'Obrigado', 'oh-bree-gah-doo', 'pt_thanks.wav'),
  (8, 1002, 'de', 'Portugiesisch', 'Wegbeschreibung', 'directions', 2, 'Wo ist der Bahnhof?', 'Onde fica a estação?', NULL, 'pt_station.wav'),
  (9, 1002, 'de', 'Portugiesisch', 'Essen gehen', 'eating_out', 3, 'Die Rechnung, bitte', 'A conta, por favor', NULL, 'pt_bill.wav');
