// Stand-in for the DynamoDB service: a small in-memory server on 127.0.0.1 that answers the SDK's own protocol (JSON 1.0 over HTTP, X-Amz-Target: DynamoDB_20120810.<operation>) for the calls the program makes: CreateTable, Scan, PutItem, UpdateItem and DeleteItem. Requests are not checked for their signature.
package com.amazonaws.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables keep their items in memory, keyed by the values of the key attributes the table was
 * created with. Start: DynamoDbServer [port] (0 or none takes a free port); the endpoint is
 * http://127.0.0.1:port.
 */
public final class DynamoDbServer {
    private static final String TARGET = "DynamoDB_20120810.";
    private static final String ERROR = "com.amazonaws.dynamodb.v20120810#";

    private static final class Table {
        final ObjectNode mDescription;
        final List mKey = new ArrayList();
        final Map mItems = new LinkedHashMap();

        Table(ObjectNode description) {
            mDescription = description;
            for (Iterator it = description.path("KeySchema").iterator(); it.hasNext();) {
                mKey.add(((JsonNode) it.next()).path("AttributeName").asText());
            }
        }

        /** The item's key values, in the key schema's order. */
        List key(JsonNode item) throws Fault {
            List k = new ArrayList();
            for (int i = 0; i < mKey.size(); i++) {
                JsonNode v = item.get((String) mKey.get(i));
                if (v == null) {
                    throw new Fault("ValidationException", "One of the required keys was not given a value");
                }
                k.add(v);
            }
            return k;
        }
    }

    private static final class Fault extends Exception {
        final String mType;

        Fault(String type, String message) {
            super(message);
            mType = type;
        }
    }

    private final ObjectMapper mJson = new ObjectMapper();
    private final Map mTables = new HashMap();
    private final HttpServer mServer;

    public DynamoDbServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            if (!"POST".equals(ex.getRequestMethod()) || target == null || !target.startsWith(TARGET)) {
                throw new Fault("UnknownOperationException", "Not a DynamoDB request");
            }
            JsonNode request = mJson.readTree(ex.getRequestBody());
            synchronized (mTables) {
                answer = operate(target.substring(TARGET.length()), request);
            }
        } catch (Fault f) {
            status = 400;
            answer = mJson.createObjectNode().put("__type", ERROR + f.mType).put("message", f.getMessage());
        } catch (IOException e) {
            status = 400;
            answer = mJson.createObjectNode().put("__type", ERROR + "SerializationException").put("message", String.valueOf(e.getMessage()));
        }
        byte[] body = mJson.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonNode operate(String op, JsonNode request) throws Fault {
        String name = request.path("TableName").asText();
        ObjectNode answer = mJson.createObjectNode();
        if (op.equals("CreateTable")) {
            if (mTables.containsKey(name)) {
                throw new Fault("ResourceInUseException", "Table already exists: " + name);
            }
            // The new table is ACTIVE at once and its ItemCount stays 0 however many items it
            // holds, whereas DynamoDB answers CreateTable with CREATING and activates the table
            // later.
            ObjectNode d = mJson.createObjectNode().put("TableName", name).put("TableStatus", "ACTIVE").put("ItemCount", 0);
            d.set("KeySchema", request.path("KeySchema"));
            d.set("AttributeDefinitions", request.path("AttributeDefinitions"));
            mTables.put(name, new Table(d));
            answer.set("TableDescription", d);
            return answer;
        }
        Table t = (Table) mTables.get(name);
        if (t == null) {
            throw new Fault("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        if (op.equals("Scan")) {
            // Scan ignores filters, Limit and projections and returns every item in one answer
            // with no LastEvaluatedKey, whereas DynamoDB pages scan results at 1 MB.
            ArrayNode items = answer.putArray("Items");
            for (Iterator it = t.mItems.values().iterator(); it.hasNext();) {
                items.add((JsonNode) it.next());
            }
            answer.put("Count", items.size()).put("ScannedCount", items.size());
        } else if (op.equals("PutItem")) {
            JsonNode item = request.path("Item");
            // Conditions and ReturnValues are ignored here and in DeleteItem, whereas DynamoDB
            // checks a condition before writing and can return the old item.
            t.mItems.put(t.key(item), item.deepCopy());
        } else if (op.equals("DeleteItem")) {
            t.mItems.remove(t.key(request.path("Key")));
        } else if (op.equals("UpdateItem")) {
            List key = t.key(request.path("Key"));
            ObjectNode item = (ObjectNode) t.mItems.get(key);
            item = item == null ? (ObjectNode) request.path("Key").deepCopy() : item.deepCopy();
            // Only the AttributeUpdates form is read; an UpdateExpression, which DynamoDB accepts,
            // is ignored here and leaves the item as it was.
            for (Iterator it = request.path("AttributeUpdates").fields(); it.hasNext();) {
                Map.Entry u = (Map.Entry) it.next();
                String attribute = (String) u.getKey();
                JsonNode update = (JsonNode) u.getValue();
                String action = update.path("Action").asText("PUT");
                if (t.mKey.contains(attribute)) {
                    throw new Fault("ValidationException", "Cannot update attribute " + attribute + ". This attribute is part of the key");
                } else if (action.equals("PUT")) {
                    item.set(attribute, update.path("Value"));
                } else if (action.equals("DELETE") && !update.has("Value")) {
                    item.remove(attribute);
                } else {
                    // DynamoDB also accepts ADD, and DELETE with a Value to remove elements from a
                    // set; here both are rejected.
                    throw new Fault("ValidationException", "Update action " + action + " is not supported here");
                }
            }
            t.mItems.put(key, item);
        } else {
            throw new Fault("UnknownOperationException", "Operation " + op + " is not supported here");
        }
        return answer;
    }

    public static void main(String[] args) throws IOException {
        DynamoDbServer s = new DynamoDbServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("DynamoDB stand-in at http://127.0.0.1:" + s.getPort());
    }
}
