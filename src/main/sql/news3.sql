-- news3.db: the news items; bookmarks and ConvoLastVisits are made by the app (createTables),
-- the News columns Quiz and Topic by database/upgrade43.txt (updateTables).
CREATE TABLE News (NewsID INTEGER, Level INTEGER, Title TEXT, Content TEXT, Vocab TEXT);
INSERT INTO News VALUES (101, 1, 'A New Park Opens in the City', 'The city opened a new park on Saturday.<br />Families came to walk, play and have picnics.', 'park: a public green area<br />picnic: a meal eaten outside');
INSERT INTO News VALUES (201, 2, 'Students Grow Vegetables at School', 'Students at a small school grow tomatoes and beans.<br />They eat them for lunch.', 'grow: to make a plant get bigger<br />beans: seeds you can eat');
INSERT INTO News VALUES (202, 2, 'Scientists Find a Bright New Star', 'Scientists saw a very bright star far away.<br />They want to learn how old it is.', 'scientist: a person who studies nature<br />bright: giving a lot of light');
INSERT INTO News VALUES (401, 4, 'How to Use Say and Tell', 'A reader asks about say and tell.<br />We say something, but we tell someone something.', 'say: to speak words<br />tell: to give information to someone');
INSERT INTO News VALUES (402, 4, 'Much or Many?', 'Use many with things you can count and much with things you cannot count.', 'count: to find the number of things');
