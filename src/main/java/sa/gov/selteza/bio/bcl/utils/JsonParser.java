/*
 * Converts a JSON string into a value of type T.
 */
package sa.gov.selteza.bio.bcl.utils;

public interface JsonParser<T> {

    T parse(String json);
}
