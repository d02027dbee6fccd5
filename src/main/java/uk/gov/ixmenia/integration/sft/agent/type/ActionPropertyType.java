/*
 * Lists the property keys used to describe an action, each bound to its text key. toString returns
 * that key instead of the constant name, so a constant can be used wherever the key text is
 * expected.
 */
package uk.gov.ixmenia.integration.sft.agent.type;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum ActionPropertyType {
    FILE_NAME("fileName"),
    EXCHANGE_ID("exchangeId"),
    API_KEY("apikey"),
    CHECKSUM("checksum"),
    DESTINATION("destination"),
    DESTINATION_OVERRIDE("destinationOverride"),
    DESTINATIONS("destinations"),
    TEMP_FOLDER("tempFolder"),
    PAYLOAD_SOURCE("payloadSource"),
    ROOT_DIRECTORY("rootDirectory"),
    PAYMENT_GATEWAY("paymentGateway"),
    PAYMENT_GATEWAY_FILE("paymentGatewayFile"),
    PAYMENT_GATEWAY_FILE_ERRORS("paymentGatewayFileErrors"),
    ROUTE_NAME("routeName"),
    FILE_SIZE("fileSize"),
    /**
     * Unlike the other keys, this one is upper case.
     */
    MD5("MD5"),
    RESOURCE_ACCESS("resourceAccess"),
    CHUNK_SIZE("chunkSize"),
    CHUNK_NUMBER("chunkNumber"),
    LAST_CHUNK("lastChunk"),
    ABSOLUTE_PATH("absolutePath"),
    RESOURCE_ACCESS_CONFIGURATION("resourceAccessConfiguration"),
    PROPERTIES("properties")
    ;

    private final String propertyName;

    /**
     * For example, API_KEY prints as "apikey", while valueOf still needs "API_KEY".
     */
    @Override
    public String toString() {
        return this.propertyName;
    }
}
