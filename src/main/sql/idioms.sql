-- idioms.db: idiom categories and idioms; LastVisits remembers a list position per key.
CREATE TABLE Categories (CatID INTEGER, CatName TEXT, MenuID INTEGER);
INSERT INTO Categories VALUES (1, 'Animals', 1), (2, 'Food', 1), (3, 'Weather', 1), (4, 'Phrasal verbs', 2);
CREATE TABLE Idioms (CatID INTEGER, Idiom TEXT, Define TEXT, Ex TEXT, favorite INTEGER);
INSERT INTO Idioms VALUES
 (1, 'let the cat out of the bag', 'to tell a secret by mistake', 'He let the cat out of the bag about the party.', 0),
 (1, 'the elephant in the room', 'a big problem that people do not talk about', 'Money was the elephant in the room.', 0),
 (1, 'hold your horses', 'wait a moment', 'Hold your horses, the bus is not here yet.', 0),
 (2, 'a piece of cake', 'something very easy', 'The test was a piece of cake.', 0),
 (2, 'spill the beans', 'to tell people a secret', 'Who spilled the beans about the gift?', 0),
 (3, 'under the weather', 'a little ill', 'I feel under the weather today.', 0),
 (3, 'it never rains but it pours', 'bad things happen together', 'First the car, then the phone: it never rains but it pours.', 0);
CREATE TABLE LastVisits (Topic TEXT, LessonID INTEGER);
