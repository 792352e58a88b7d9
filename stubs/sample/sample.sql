-- Sample device content for DeviceRun: two images, a video and an audio file on the primary
-- storage (storage id 65537), a calendar event, a person with a face, and two places.
-- $ROOT stands for the folder of this file, which holds the device's storage.
INSERT INTO places (latitude, longitude, locality, admin_area, country_name) VALUES (48.8566, 2.3522, 'Paris', 'Ile-de-France', 'France');
INSERT INTO places (latitude, longitude, locality, admin_area, country_name) VALUES (52.5200, 13.4050, 'Berlin', 'Berlin', 'Germany');
INSERT INTO events (_id, title, dtstart, dtend) VALUES (1, 'Summer party', 1717236000000, 1717257600000);
INSERT INTO persons (_id, name) VALUES (5, 'anna-lookup/Anna');
INSERT INTO faces (image_id, recommended_id) VALUES (1, 5);
INSERT INTO artists (_id, artist) VALUES (1, 'The Band');
INSERT INTO albums (_id, album) VALUES (1, 'Greatest');
INSERT INTO files (_id, _data, mime_type, media_type, title, datetaken, date_added, latitude, longitude, bucket_id, bucket_display_name, storage_id, face_count)
VALUES (1, '$ROOT/storage/emulated/0/DCIM/Camera/sunset.jpg', 'image/jpeg', 1, 'sunset', 1717243200000, 1717243200, 48.8570, 2.3500, 101, 'Camera', 65537, 1);
INSERT INTO files (_id, _data, mime_type, media_type, title, datetaken, date_added, latitude, longitude, bucket_id, bucket_display_name, storage_id, face_count)
VALUES (2, '$ROOT/storage/emulated/0/DCIM/Camera/tower.png', 'image/png', 1, 'tower', 1700000000000, 1700000000, 52.5100, 13.3900, 101, 'Camera', 65537, 0);
INSERT INTO files (_id, _data, mime_type, media_type, title, datetaken, date_added, latitude, longitude, bucket_id, bucket_display_name, storage_id, artist, album, description, duration, language, resolution)
VALUES (3, '$ROOT/storage/emulated/0/DCIM/Camera/beach.mp4', 'video/mp4', 3, 'beach', 1717240000000, 1717240000, 48.8600, 2.3400, 101, 'Camera', 65537, 'Me', 'Holidays', 'At the beach', 42000, 'en', '1280x720');
INSERT INTO files (_id, _data, mime_type, media_type, title, date_added, bucket_id, bucket_display_name, storage_id, artist_id, album_id, year, genre_name)
VALUES (4, '$ROOT/storage/emulated/0/Music/song.mp3', 'audio/mpeg', 2, 'song', 1717000000, 202, 'Music', 65537, 1, 1, 2020, 'Rock');
