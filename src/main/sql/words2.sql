-- words2.db: irregular verbs and the five word sets (words that have audio are marked mp3 = '1').
CREATE TABLE IVerbsFull (BaseForm TEXT, PastSimple TEXT, PastPart TEXT, Person3rd TEXT, Gerund TEXT, Definition TEXT,
 BaseFormAudioURL TEXT, PastSimpleAudioURL TEXT, PastParticipleAudioURL TEXT, Person3rdAudioURL TEXT, GerundAudioURL TEXT);
INSERT INTO IVerbsFull VALUES
 ('go', 'went', 'gone', 'goes', 'going', 'to move from one place to another',
  'http://audio.example/verbs/go.mp3', 'http://audio.example/verbs/went.mp3', 'http://audio.example/verbs/gone.mp3', 'http://audio.example/verbs/goes.mp3', 'http://audio.example/verbs/going.mp3'),
 ('eat', 'ate', 'eaten', 'eats', 'eating', 'to put food in your mouth and swallow it',
  'http://audio.example/verbs/eat.mp3', 'http://audio.example/verbs/ate.mp3', 'http://audio.example/verbs/eaten.mp3', 'http://audio.example/verbs/eats.mp3', 'http://audio.example/verbs/eating.mp3'),
 ('write', 'wrote', 'written', 'writes', 'writing', 'to make letters or words on paper',
  'http://audio.example/verbs/write.mp3', 'http://audio.example/verbs/wrote.mp3', 'http://audio.example/verbs/written.mp3', 'http://audio.example/verbs/writes.mp3', 'http://audio.example/verbs/writing.mp3');
CREATE TABLE mostcommon_result (Word TEXT, mp3 TEXT);
INSERT INTO mostcommon_result VALUES ('house', '1'), ('water', '1'), ('friend', '1'), ('house', '1'), ('later', '0');
CREATE TABLE ielts_academic_result (Word TEXT, mp3 TEXT);
INSERT INTO ielts_academic_result VALUES ('analyse', '1'), ('evidence', '1'), ('significant', '1');
CREATE TABLE toeic_result (Word TEXT, mp3 TEXT);
INSERT INTO toeic_result VALUES ('invoice', '1'), ('meeting', '1'), ('schedule', '1');
CREATE TABLE toefl_result (Word TEXT, mp3 TEXT);
INSERT INTO toefl_result VALUES ('hypothesis', '1'), ('climate', '1'), ('theory', '1');
CREATE TABLE kidwords_result (Word TEXT, mp3 TEXT);
INSERT INTO kidwords_result VALUES ('apple', '1'), ('ball', '1');
