/*
 * Gson TypeToken subclass that captures Object as its type argument.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken extends TypeToken<Object> {
}
