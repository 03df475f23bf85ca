// Stands in for the questions service of the wiki server (/rest/questions) that the command-line
// client uses: questions with their topics, topics (names in lower case, as the service keeps
// them), and the watches of users on both, in memory. A topic named in a new question is made when
// missing. No answers or votes are given here, so the counts stay 0.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class QuestionArea implements StandInWikiServer.Area {

    private static final String SERVICE = "/rest/questions";

    private static class Topic {
        long id;
        String name;
        String description = "";
        boolean featured;
        String avatar;
        final Set<String> watchers = new HashSet<>();
    }

    private static class Question {
        long id;
        String title;
        String body;
        WikiStore.User author;
        long dateAsked;
        final List<Topic> topics = new ArrayList<>();
        final Set<String> watchers = new HashSet<>();
    }

    private final WikiStore store;
    private final Map<Long, Question> questions = new LinkedHashMap<>();
    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    /** Users who watch all questions. */
    private final Set<String> allWatchers = new HashSet<>();

    public QuestionArea(WikiStore store) {
        this.store = store;
    }

    @Override
    public synchronized boolean handle(Request request) throws IOException {
        if (!request.getPath().startsWith(SERVICE + "/")) {
            return false;
        }
        String[] segments = request.getPath().substring(SERVICE.length() + 1).split("/");
        String method = request.getMethod();
        String user = request.getUser().name;
        Long id = segments.length > 1 ? parseId(segments[1]) : null;
        if (segments[0].equals("question")) {
            if (segments.length == 1 && method.equals("POST")) {
                addQuestion(request);
            } else if (segments.length == 1 && method.equals("GET")) {
                listQuestions(request);
            } else if (segments.length == 2 && segments[1].equals("watch")) {
                watch(request, allWatchers, user);
            } else if (id == null || !questions.containsKey(id)) {
                // a removal answers 400 for a question that is not there
                request.error(method.equals("DELETE") ? 400 : 404, "Question with id " + segments[1] + " not found.");
            } else if (segments.length == 2 && method.equals("GET")) {
                request.json(200, json(questions.get(id), user));
            } else if (segments.length == 2 && method.equals("DELETE")) {
                questions.remove(id);
                request.noContent();
            } else if (segments.length == 3 && segments[2].equals("watch")) {
                watch(request, questions.get(id).watchers, user);
            } else {
                return false;
            }
        } else if (segments[0].equals("topic")) {
            if (segments.length == 1 && method.equals("POST")) {
                JSONObject json = (JSONObject) request.getJsonBody();
                if (findTopic(text(json, "name")) != null) {
                    request.error(400, "Topic " + text(json, "name") + " already exists.");
                } else {
                    request.json(200, json(update(addTopic(text(json, "name")), json), user));
                }
            } else if (segments.length == 1 && method.equals("GET")) {
                listTopics(request, user);
            } else if (segments.length == 2 && segments[1].equals("search")) {
                Topic topic = findTopic(request.parameter("name", ""));
                if (topic == null) {
                    request.error(404, "No topic named " + request.parameter("name", ""));
                } else {
                    request.json(200, json(topic, user));
                }
            } else if (id == null || !topics.containsKey(id)) {
                request.error(method.equals("DELETE") ? 400 : 404, "Topic with id " + segments[1] + " not found.");
            } else if (segments.length == 2 && method.equals("GET")) {
                request.json(200, json(topics.get(id), user));
            } else if (segments.length == 2 && method.equals("PUT")) {
                request.json(200, json(update(topics.get(id), (JSONObject) request.getJsonBody()), user));
            } else if (segments.length == 2 && method.equals("DELETE")) {
                topics.remove(id);
                request.noContent();
            } else if (segments.length == 3 && segments[2].equals("watch")) {
                watch(request, topics.get(id).watchers, user);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private static Long parseId(String text) {
        return text.matches("\\d+") ? Long.valueOf(text) : null;
    }

    private static String text(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value == null ? null : value.toString();
    }

    private void watch(Request request, Set<String> watchers, String user) throws IOException {
        if (request.getMethod().equals("POST")) {
            watchers.add(user);
        } else {
            watchers.remove(user);
        }
        request.noContent();
    }

    private Topic findTopic(String name) {
        for (Topic topic : topics.values()) {
            if (topic.name.equalsIgnoreCase(name)) {
                return topic;
            }
        }
        return null;
    }

    private Topic addTopic(String name) {
        Topic topic = new Topic();
        topic.id = store.nextId();
        topic.name = name.toLowerCase(Locale.ROOT);
        topics.put(topic.id, topic);
        return topic;
    }

    private static Topic update(Topic topic, JSONObject json) {
        if (text(json, "name") != null) {
            topic.name = text(json, "name").toLowerCase(Locale.ROOT);
        }
        if (text(json, "description") != null) {
            topic.description = text(json, "description");
        }
        if (text(json, "featured") != null) {
            topic.featured = Boolean.parseBoolean(text(json, "featured"));
        }
        if (text(json, "avatarDownloadPath") != null) {
            topic.avatar = text(json, "avatarDownloadPath");
        }
        return topic;
    }

    private void addQuestion(Request request) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        if (text(json, "title") == null || text(json, "title").isBlank()) {
            request.error(400, "A question needs a title.");
            return;
        }
        Question question = new Question();
        question.id = store.nextId();
        question.title = text(json, "title");
        question.body = text(json, "body") == null ? "" : text(json, "body");
        question.author = request.getUser();
        question.dateAsked = System.currentTimeMillis();
        if (json.get("topics") instanceof JSONArray) {
            for (Object entry : (JSONArray) json.get("topics")) {
                String name = text((JSONObject) entry, "name");
                question.topics.add(findTopic(name) != null ? findTopic(name) : addTopic(name));
            }
        }
        questions.put(question.id, question);
        request.json(200, json(question, request.getUser().name));
    }

    /** A page of questions by topic and author, the newest first: with no answers or votes here, each filter keeps them all. */
    private void listQuestions(Request request) throws IOException {
        List<Question> list = new ArrayList<>();
        Long topicId = parseId(request.parameter("topicId", "x"));
        for (Question question : questions.values()) {
            if ((topicId == null || question.topics.stream().anyMatch(topic -> topic.id == topicId))
                    && question.author.name.equals(request.parameter("username", question.author.name))) {
                list.add(question);
            }
        }
        list.sort(Comparator.comparingLong((Question question) -> question.dateAsked).thenComparingLong(question -> question.id).reversed());
        JSONArray array = new JSONArray();
        int start = request.intParameter("startIndex", 0);
        for (int i = start; i < list.size() && i < start + request.intParameter("pageSize", 20); i++) {
            array.add(json(list.get(i), request.getUser().name));
        }
        request.json(200, array);
    }

    private void listTopics(Request request, String user) throws IOException {
        List<Topic> list = new ArrayList<>(topics.values());
        JSONArray array = new JSONArray();
        int start = request.intParameter("startIndex", 0);
        for (int i = start; i < list.size() && i < start + request.intParameter("pageSize", 20); i++) {
            Topic topic = list.get(i);
            JSONObject entry = new JSONObject();
            entry.put("topic", json(topic, user));
            entry.put("questionsCount", questions.values().stream().filter(question -> question.topics.contains(topic)).count());
            array.add(entry);
        }
        request.json(200, array);
    }

    private JSONObject json(Question question, String user) {
        JSONObject json = new JSONObject();
        json.put("id", question.id);
        json.put("title", question.title);
        json.put("body", new JSONObject(Map.of("content", question.body)));
        JSONObject author = new JSONObject();
        author.put("name", question.author.name);
        author.put("fullName", question.author.displayName);
        json.put("author", author);
        json.put("dateAsked", question.dateAsked);
        json.put("answersCount", 0);
        json.put("votes", new JSONObject(Map.of("total", 0)));
        JSONArray topicArray = new JSONArray();
        for (Topic topic : question.topics) {
            topicArray.add(json(topic, user));
        }
        json.put("topics", topicArray);
        json.put("isWatching", allWatchers.contains(user) || question.watchers.contains(user));
        return json;
    }

    private static JSONObject json(Topic topic, String user) {
        JSONObject json = new JSONObject();
        json.put("id", topic.id);
        json.put("name", topic.name);
        json.put("description", topic.description);
        json.put("featured", topic.featured);
        json.put("url", "/questions/topics/" + topic.id + "/" + topic.name);
        json.put("isWatching", topic.watchers.contains(user));
        if (topic.avatar != null) {
            json.put("avatarDownloadPath", topic.avatar);
        }
        return json;
    }
}
