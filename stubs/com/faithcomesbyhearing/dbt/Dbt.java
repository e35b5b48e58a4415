/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * answers the library calls from a local JSON catalogue, the file named by the system property
 * "devbib.dbt.catalogue", read afresh on every call. If the property is unset or the file cannot
 * be read, failure(Exception) is called. Results and failures arrive on the main thread.
 *
 * Catalogue shape (base URLs carry no scheme, as the SDK's do: the audio player puts "https://"
 * in front of base + "/" + path, so they name a server on this machine):
 * {
 *   "audioLocations": ["127.0.0.1:8443/dbt/audio"],
 *   "videoLocations": ["127.0.0.1:8443/dbt/video"],
 *   "volumes": [
 *     {
 *       "damId": "ENGKJVO1DA",
 *       "volumeName": "King James Version, Old Testament",
 *       "media": "audio",                  (or "video", "text")
 *       "languageCode": "ENG",
 *       "languageName": "English",         (the name in the language itself)
 *       "languageEnglish": "English",
 *       "paths": [{"book": "Gen", "chapter": "1", "path": "ENGKJVO1DA/Gen_1.mp3"}]
 *     }
 *   ]
 * }
 * A null argument matches everything; text matches ignore case. Books are OSIS codes without
 * dots ("Gen", "1Thess"), chapters plain numbers as text.
 */
package com.faithcomesbyhearing.dbt;

import android.os.Handler;
import android.os.Looper;

import com.faithcomesbyhearing.dbt.callback.AudioLocationCallback;
import com.faithcomesbyhearing.dbt.callback.AudioPathCallback;
import com.faithcomesbyhearing.dbt.callback.VideoLocationCallback;
import com.faithcomesbyhearing.dbt.callback.VideoPathCallback;
import com.faithcomesbyhearing.dbt.callback.VolumeCallback;
import com.faithcomesbyhearing.dbt.callback.VolumeLanguageCallback;
import com.faithcomesbyhearing.dbt.model.AudioLocation;
import com.faithcomesbyhearing.dbt.model.AudioPath;
import com.faithcomesbyhearing.dbt.model.VideoLocation;
import com.faithcomesbyhearing.dbt.model.VideoPath;
import com.faithcomesbyhearing.dbt.model.Volume;
import com.faithcomesbyhearing.dbt.model.VolumeLanguage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class Dbt {

    private static final String CATALOGUE_PROPERTY = "devbib.dbt.catalogue";

    private interface Lookup<T> {
        List<T> find(JSONObject catalogue) throws JSONException;
    }

    /** The languages that have volumes of the given media. */
    public static void getLibraryVolumeLanguage(String media, String languageCode, VolumeLanguageCallback callback) {
        answer(catalogue -> {
            List<VolumeLanguage> languages = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JSONObject volume : volumes(catalogue, null, media, null, languageCode)) {
                if (seen.add(volume.optString("languageCode").toUpperCase())) {
                    languages.add(new VolumeLanguage(volume.optString("languageCode"), volume.optString("languageName")));
                }
            }
            return languages;
        }, callback::success, callback::failure);
    }

    /** language matches either language name of a volume, languageCode its code. */
    public static void getLibraryVolume(String damId, String media, String language, String languageCode, VolumeCallback callback) {
        answer(catalogue -> {
            List<Volume> result = new ArrayList<>();
            for (JSONObject volume : volumes(catalogue, damId, media, language, languageCode)) {
                result.add(new Volume(volume.optString("damId"), volume.optString("volumeName"), volume.optString("languageEnglish")));
            }
            return result;
        }, callback::success, callback::failure);
    }

    public static void getAudioLocation(AudioLocationCallback callback) {
        answer(catalogue -> {
            List<AudioLocation> result = new ArrayList<>();
            JSONArray locations = catalogue.optJSONArray("audioLocations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                result.add(new AudioLocation(locations.getString(i)));
            }
            return result;
        }, callback::success, callback::failure);
    }

    public static void getAudioPath(String damId, String book, String chapter, AudioPathCallback callback) {
        answer(catalogue -> {
            List<AudioPath> result = new ArrayList<>();
            for (String path : paths(catalogue, damId, book, chapter, null)) {
                result.add(new AudioPath(path));
            }
            return result;
        }, callback::success, callback::failure);
    }

    public static void getVideoLocation(VideoLocationCallback callback) {
        answer(catalogue -> {
            List<VideoLocation> result = new ArrayList<>();
            JSONArray locations = catalogue.optJSONArray("videoLocations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                result.add(new VideoLocation(locations.getString(i)));
            }
            return result;
        }, callback::success, callback::failure);
    }

    /** encoding matches the file's extension ("mp4"); the verse is not looked at. */
    public static void getVideoPath(String damId, String encoding, String bookId, String chapterId, String verseId,
                                    VideoPathCallback callback) {
        answer(catalogue -> {
            List<VideoPath> result = new ArrayList<>();
            for (String path : paths(catalogue, damId, bookId, chapterId, encoding)) {
                result.add(new VideoPath(path));
            }
            return result;
        }, callback::success, callback::failure);
    }

    private static <T> void answer(Lookup<T> lookup, Consumer<List<T>> success, Consumer<Exception> failure) {
        Runnable answer;
        try {
            String file = System.getProperty(CATALOGUE_PROPERTY);
            if (file == null || file.isEmpty()) {
                throw new IllegalStateException("System property " + CATALOGUE_PROPERTY + " names no catalogue");
            }
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            List<T> result = lookup.find(catalogue);
            answer = () -> success.accept(result);
        } catch (Exception e) {
            answer = () -> failure.accept(e);
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static List<JSONObject> volumes(JSONObject catalogue, String damId, String media, String language,
                                            String languageCode) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray volumes = catalogue.optJSONArray("volumes");
        for (int i = 0; volumes != null && i < volumes.length(); i++) {
            JSONObject volume = volumes.getJSONObject(i);
            if (matches(damId, volume.optString("damId")) && matches(media, volume.optString("media"))
                    && matches(languageCode, volume.optString("languageCode"))
                    && (matches(language, volume.optString("languageName"))
                    || matches(language, volume.optString("languageEnglish")))) {
                result.add(volume);
            }
        }
        return result;
    }

    private static List<String> paths(JSONObject catalogue, String damId, String book, String chapter,
                                      String encoding) throws JSONException {
        List<String> result = new ArrayList<>();
        for (JSONObject volume : volumes(catalogue, damId, null, null, null)) {
            JSONArray paths = volume.optJSONArray("paths");
            for (int i = 0; paths != null && i < paths.length(); i++) {
                JSONObject path = paths.getJSONObject(i);
                String file = path.optString("path");
                if (matches(book, path.optString("book")) && matches(chapter, path.optString("chapter"))
                        && (encoding == null || file.toLowerCase().endsWith("." + encoding.toLowerCase()))) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equalsIgnoreCase(value);
    }
}
