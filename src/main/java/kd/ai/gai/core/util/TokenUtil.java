/*
 * Builds one jtokkit encoding registry and its cl100k_base encoding once, when the class loads,
 * and exposes both as shared constants for encoding text into tokens.
 */
package kd.ai.gai.core.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

public class TokenUtil {
    public final static EncodingRegistry registry;
    public final static Encoding c100Tokenizer;
    static {
        registry = Encodings.newDefaultEncodingRegistry();
        c100Tokenizer = registry.getEncoding(EncodingType.CL100K_BASE);
    }
}
