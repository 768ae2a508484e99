/*
 * Joins the parts in order, with no separator; a null part is appended as the text null.
 */
package lib.text.message.format;

/**
 * メッセージの各部分をつなげる
 */
public final class MessageBuilder {

    public static String build(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
