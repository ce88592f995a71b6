package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.fcs.FcsContext;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Logic for formating the audit log
 *
 */
public class AuditLog {

    /**
     * convert the specified checkout probe into a json message
     * Format:
     * {
     *   "event": "DATA_DOWNLOAD",
     *   "timestamp": 1473429847,
     *   "tenant": "tenant_a",
     *   "user_id": "user",
     *   "data":
     *   {
     *     "format[]": ["generic", "generic", "generic"],
     *     "name[]": ["shipment1.txt", "shipment2.txt", "shipment3.txt"]
     *   }
     * }
     *
     * @param probe the checkout probe
     * @return the json string corresponding
     */
    public static String toJson(Probe probe) {
        JsonBuilderFactory factory = FcsResources.getBuilderFactory();

        JsonObjectBuilder eventStringBuilder = factory.createObjectBuilder();
        eventStringBuilder.add("event", "DATA_DOWNLOAD");
        // This is the probe's start in milliseconds since the epoch, not seconds.
        eventStringBuilder.add("timestamp", probe.getStart());
        eventStringBuilder.add("tenant", probe.getTenant());
        if (probe.getIpClient() != null) {
            eventStringBuilder.add("client_ip", probe.getIpClient());
        }
        eventStringBuilder.add("user_id", probe.getUser());

        JsonObjectBuilder dataObjectBuilder = factory.createObjectBuilder();
        if (probe.getAdmTenant() != null ) {
            dataObjectBuilder.add("admtenant", probe.getAdmTenant());
        }
        
        // Only a CheckoutProbe is accepted. Any other Probe makes this cast throw
        // ClassCastException.
        CheckoutProbe checkoutProbe = (CheckoutProbe) probe;

        Map<String, JsonArrayBuilder> arrayBuilderMap = new HashMap<>();

        // First pass: collects the union of keys over all objects, giving one array per key.
        for (Map<String, String> objMap : checkoutProbe.getCheckoutObjects()) {
            for (Map.Entry<String, String> entry : objMap.entrySet()) {
                if (arrayBuilderMap.get(entry.getKey()) == null) {
                    JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
                    arrayBuilderMap.put(entry.getKey(), arrayBuilder);
                }
            }
        }

        // Second pass: every array gets one value per object, with "" for a missing key, so values
        // line up by index. For example, {filename:a} and {filename:b, format:generic} give
        // format[] ["", "generic"].
        for (Map<String, String> objMap : checkoutProbe.getCheckoutObjects()) {
            for (Map.Entry<String, JsonArrayBuilder> builderEntry : arrayBuilderMap.entrySet()) {
                String value = objMap.get(builderEntry.getKey());
                if (value == null) {
                    value = "";
                }
                builderEntry.getValue().add(value);
            }
        }

        // arrays are added once filled, the object builder builds them on add
        for (Map.Entry<String, JsonArrayBuilder> builderEntry : arrayBuilderMap.entrySet()) {
            // Keys get a "[]" suffix. Their order follows HashMap iteration, not first appearance.
            dataObjectBuilder.add(builderEntry.getKey() + "[]", builderEntry.getValue());
        }

        eventStringBuilder.add("data", dataObjectBuilder);

        return eventStringBuilder.build().toString();
    }

    /**
     * convert the specified message into an AV detection json message
     * Format:
     * {
     *   "event": "VIRUS_FOUND",
     *   "timestamp": 1473429847,
     *   "tenant": "tenant_a",
     *   "user": "user",
     *   "data":
     *   {
     *     "filename": "shipment1.txt",
     *	   "message": "Found Eicar signature"
     *   }
     * }
     *
     * @param context the fcs context
     * @param message the reason 
     * @return the json string corresponding
     */
    public static String toAVJson(FcsContext context , String message) {
        JsonBuilderFactory factory = FcsResources.getBuilderFactory();
        Probe probe = context.getProbe();
        
        JsonObjectBuilder eventStringBuilder = factory.createObjectBuilder();
        eventStringBuilder.add("event", "VIRUS_FOUND");
        // Unlike toJson, this stamps the current time rather than the probe's start.
        eventStringBuilder.add("timestamp", System.currentTimeMillis());
        eventStringBuilder.add("tenant", probe.getTenant());
        if (probe.getAdmTenant() != null ) {
            eventStringBuilder.add("admtenant", probe.getAdmTenant());
        }        
        if (probe.getIpClient() != null) {
            eventStringBuilder.add("client_ip", probe.getIpClient());
        }
        eventStringBuilder.add("user", probe.getUser()); 

        JsonObjectBuilder dataObjectBuilder = factory.createObjectBuilder();
        // Requires a current item on the context.
        dataObjectBuilder.add("filename", context.getCurrentItem().getFileName());
        dataObjectBuilder.add("message",message);
        
        eventStringBuilder.add("data", dataObjectBuilder);
        
        return eventStringBuilder.build().toString();
    } 
}
