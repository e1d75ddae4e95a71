/*
 * Stand-in for the host platform's runtime (kd.bos.*): the one start. It loads a JSON data file
 * into the in-memory store, plays one host action and prints as JSON what came back, with the
 * records that the run created or changed.
 *   task <TaskClass> <data.json> [key=value ...]   runs the task as the scheduler does ({...} is JSON)
 *   op <entity> <operationKey> <data.json> <pk,...>  runs the operation, as a list button does
 *   form <formId> <data.json> [event ...]          opens the form and fires the events (see Forms)
 *   mq <ConsumerClass> <data.json> <message.json>   hands the message (a [...] is a list of texts, else the text) to the consumer
 * Messages the run published (mq_message records) then go to the consumers registered for their queues.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Host {
    public static void main(String[] args) throws Exception {
        System.out.println(JSONObject.toJSONString(run(args), SerializerFeature.PrettyFormat));
    }

    public static JSONObject run(String... args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("usage: task <TaskClass> <data.json> [key=value ...] | op <entity> <operationKey> <data.json> <pk,...>"
                    + " | form <formId> <data.json> [event ...] | mq <ConsumerClass> <data.json> <message.json>");
        }
        Store.clear();
        Store.load(new String(Files.readAllBytes(Paths.get(args["op".equals(args[0]) ? 3 : 2])), StandardCharsets.UTF_8));
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        switch (args[0]) {
            case "task":
                Map<String, Object> params = new HashMap<>();
                for (int i = 3; i < args.length; i++) {
                    String[] pair = args[i].split("=", 2);
                    String value = pair.length > 1 ? pair[1] : "";
                    params.put(pair[0], value.startsWith("{") ? JSONObject.parseObject(value) : value);
                }
                AbstractTask task = (AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
                out.put("customdata", task.getCustomdata());
                break;
            case "op":
                List<DynamicObject> selected = new ArrayList<>();
                for (String pk : (args.length > 4 ? args[4] : "").split(",")) {
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(pk.trim(), args[1]);
                    if (record != null) {
                        selected.add(record);
                    }
                }
                out.put("result", OperationServiceHelper.executeOperate(args[2], args[1], selected.toArray(new DynamicObject[0]), OperateOption.create()));
                break;
            case "mq":
                String text = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8).trim();
                Object message = text.startsWith("[") ? new ArrayList<>(JSONObject.parseArray(text, String.class)) : text;
                out.put("message", consume((MessageConsumer) Class.forName(args[1]).getDeclaredConstructor().newInstance(), message, "1"));
                break;
            case "form":
                out.putAll(new Forms(args[1]).run(java.util.Arrays.asList(args).subList(3, args.length)));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + args[0]);
        }
        deliver();
        out.put("records", Store.changes());
        return out;
    }

    /** Hands each message the run published (mq_message records) to the consumer registered for its queue (mq.<queue>), which may publish more. */
    private static void deliver() {
        for (int round = 0; round < 10; round++) {
            List<DynamicObject> pending = new ArrayList<>();
            for (DynamicObject message : Store.records("mq_message")) {
                if (message.get("settled") == null) {
                    pending.add(message);
                }
            }
            for (DynamicObject message : pending) {
                MessageConsumer consumer = (MessageConsumer) Plugins.create("mq." + message.getString("queue"));
                message.set("settled", consumer == null ? "no consumer" : consume(consumer, message.get("message"), String.valueOf(message.getPkValue())));
            }
        }
    }

    /** How the consumer settled the message: acked, discarded, denied or not settled. */
    private static String consume(MessageConsumer consumer, Object message, String messageId) {
        String[] settled = {"not settled"};
        consumer.onMessage(message, messageId, false, new MessageAcker() {
            public void ack(String id) {
                settled[0] = "acked";
            }

            public void discard(String id) {
                settled[0] = "discarded";
            }

            public void deny(String id) {
                settled[0] = "denied";
            }
        });
        return settled[0];
    }
}
