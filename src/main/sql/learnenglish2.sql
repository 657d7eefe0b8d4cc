-- learnenglish2.db: conversations, listening lessons, famous people, VOA and BBC lessons.
CREATE TABLE Conversation1 (LessonID INTEGER, Title TEXT, Desc TEXT, Level TEXT, Favorite TEXT);
INSERT INTO Conversation1 VALUES (1, 'At the Cafe', 'Ordering a drink', '1', '0'), (2, 'At the Doctor', 'Talking about a cold', '1', '0');
CREATE TABLE Conversation1Details (LessonID INTEGER, Transcript TEXT, AudioNotes TEXT, AudioURL TEXT);
INSERT INTO Conversation1Details VALUES (1, 'A: What would you like?<br />B: A cup of tea, please.', 'would like: want (polite)', 'http://audio.example/conversation1/1.mp3'),
 (2, 'A: What is the matter?<br />B: I have a bad cold.', 'the matter: the problem', 'http://audio.example/conversation1/2.mp3');
CREATE TABLE Listening1 (Title TEXT, Content TEXT, AudioURL TEXT, Favorite TEXT);
INSERT INTO Listening1 VALUES ('The Old Lighthouse', 'An old lighthouse stands by the sea.<br />Every night its light helps the ships.', 'http://audio.example/listening1/1.mp3', '0'),
 ('A Walk in the Rain', 'Anna likes to walk in the rain.<br />She wears a yellow coat.', 'http://audio.example/listening1/2.mp3', '0');
CREATE TABLE Listening2 (Name TEXT, Occupation TEXT, Sex TEXT, Flag TEXT, Age TEXT, Profile TEXT, AudioURL TEXT, Favorite TEXT);
INSERT INTO Listening2 VALUES ('Tom', 'Teacher', 'M', 'uk', '34', 'Tom teaches maths.', 'http://audio.example/listening2/1.mp3', '0'),
 ('Mia', 'Nurse', 'F', 'us', '28', 'Mia works at night.', 'http://audio.example/listening2/2.mp3', '0');
CREATE TABLE VOALessons (LessonID INTEGER, Title TEXT, Category TEXT, Favorite TEXT, DateReleased TEXT);
INSERT INTO VOALessons VALUES (1, 'Learning to Swim', 'Health', '0', '2024-03-01'), (2, 'A Trip to the Mountains', 'Travel', '0', '2024-04-01');
CREATE TABLE VOALessonDetails (LessonID INTEGER, Content TEXT, AudioURL TEXT);
INSERT INTO VOALessonDetails VALUES (1, 'Many adults learn to swim.<br />It is good for the heart.', 'http://audio.example/voa/1.mp3'),
 (2, 'file:voa2.txt', 'http://audio.example/voa/2.mp3');
CREATE TABLE BBCLessons (ID INTEGER, Title TEXT, Category1 TEXT, Favorite TEXT, ReleasedDate TEXT);
INSERT INTO BBCLessons VALUES
 (1, 'Coffee or tea?', '6MinuteEnglish', '0', '2024-02-01'),
 (2, 'Walking every day', '6MinuteEnglish', '0', '2024-03-02'),
 (3, 'Words for the weather', '6MinuteVocabulary1', '0', '2024-04-01'),
 (4, 'Words about money', '6MinuteVocabulary1', '0', '2024-05-02'),
 (5, 'Present simple', '6MinuteGrammar1', '0', '2024-06-01'),
 (6, 'Past simple', '6MinuteGrammar1', '0', '2024-07-02'),
 (7, 'Phrasal verbs at home', '6MinuteVocabulary2', '0', '2024-08-01'),
 (8, 'Words for feelings', '6MinuteVocabulary2', '0', '2024-09-02'),
 (9, 'Present perfect', '6MinuteGrammar2', '0', '2024-10-01'),
 (10, 'Reported speech', '6MinuteGrammar2', '0', '2024-11-02'),
 (11, 'A robot waiter', 'Lingohack', '0', '2024-12-01'),
 (12, 'Bees in the city', 'Lingohack', '0', '2024-01-02'),
 (13, 'The lost key', 'Drama', '0', '2024-02-01'),
 (14, 'A letter from home', 'Drama', '0', '2024-03-02'),
 (15, 'Floods in the valley', 'NewsReport', '0', '2024-04-01'),
 (16, 'A new bridge', 'NewsReport', '0', '2024-05-02'),
 (17, 'Piece of cake', 'TheEnglishWeSpeak', '0', '2024-06-01'),
 (18, 'Under the weather', 'TheEnglishWeSpeak', '0', '2024-07-02'),
 (19, 'The first day', 'EnglishAtWork', '0', '2024-08-01'),
 (20, 'A difficult customer', 'EnglishAtWork', '0', '2024-09-02'),
 (21, 'Friendship', 'ExpressEnglish', '0', '2024-10-01'),
 (22, 'Holidays', 'ExpressEnglish', '0', '2024-11-02'),
 (23, 'Telephone - Messages', 'TalkingBusiness', '0', '2024-12-01'),
 (24, 'Meetings - Agenda setting', 'TalkingBusiness', '0', '2024-01-02'),
 (25, 'Colourful football fan', 'wordsinthenews', '0', '2024-02-01'),
 (26, 'Stone from the sky', 'wordsinthenews', '0', '2024-03-02');
CREATE TABLE bbclessondetail (Category2 INTEGER, Content TEXT, URL TEXT, seq INTEGER);
INSERT INTO bbclessondetail VALUES
 (1, 'Coffee or tea? is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/1.mp3', 1),
 (2, 'Walking every day is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/2.mp3', 1),
 (3, 'Words for the weather is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/3.mp3', 1),
 (4, 'Words about money is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/4.mp3', 1),
 (5, 'Present simple is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/5.mp3', 1),
 (6, 'Past simple is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/6.mp3', 1),
 (7, 'Phrasal verbs at home is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/7.mp3', 1),
 (8, 'Words for feelings is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/8.mp3', 1),
 (9, 'Present perfect is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/9.mp3', 1),
 (10, 'Reported speech is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/10.mp3', 1),
 (11, 'A robot waiter is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/11.mp3', 1),
 (12, 'Bees in the city is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/12.mp3', 1),
 (13, 'The lost key is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/13.mp3', 1),
 (14, 'A letter from home is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/14.mp3', 1),
 (15, 'Floods in the valley is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/15.mp3', 1),
 (16, 'A new bridge is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/16.mp3', 1),
 (17, 'Piece of cake is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/17.mp3', 1),
 (18, 'Under the weather is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/18.mp3', 1),
 (19, 'The first day is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/19.mp3', 1),
 (20, 'A difficult customer is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/20.mp3', 1),
 (21, 'Friendship is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/21.mp3', 1),
 (22, 'Holidays is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/22.mp3', 1),
 (23, 'Telephone - Messages is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/23.mp3', 1),
 (24, 'Meetings - Agenda setting is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/24.mp3', 1),
 (25, 'Colourful football fan is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/25.mp3', 1),
 (26, 'Stone from the sky is a short BBC lesson.<br />Listen and read along.', 'http://audio.example/bbc/26.mp3', 1);
