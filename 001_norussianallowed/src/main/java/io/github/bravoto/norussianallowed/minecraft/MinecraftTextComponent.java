/*
 * Builds an empty root component and appends a literal child for each run of text between format
 * codes, styled with the formats active at that point.
 */
package io.github.bravoto.norussianallowed.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Turns a configured message with '&' colour codes into a chat component. A colour or reset code
 * clears the formats before it, as legacy codes do; an unknown code stays as text.
 */
final class MinecraftTextComponent {
    private MinecraftTextComponent() {
    }

    static MutableComponent parse(String message) {
        MutableComponent result = Component.literal("");
        if (message == null) {
            return result;
        }
        List<ChatFormatting> formats = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < message.length(); index++) {
            char character = message.charAt(index);
            // A trailing '&' has no code after it and stays literal; getByCode returns null for
            // characters that are not codes, such as 'z' in "&z".
            ChatFormatting format = character == '&' && index + 1 < message.length()
                    ? ChatFormatting.getByCode(message.charAt(index + 1))
                    : null;
            if (format == null) {
                text.append(character);
                continue;
            }
            appendSegment(result, text, formats);
            // For "&l&cHi", &l gives [BOLD], then the colour &c clears the list to [RED], so "Hi"
            // is red but not bold; "&c&lHi" gives red and bold.
            if (format.isColor() || format == ChatFormatting.RESET) {
                formats.clear();
            }
            if (format != ChatFormatting.RESET) {
                formats.add(format);
            }
            // Skips the code character that follows '&'.
            index++;
        }
        appendSegment(result, text, formats);
        return result;
    }

    private static void appendSegment(MutableComponent result, StringBuilder text, List<ChatFormatting> formats) {
        // Empty runs, such as the gap between two codes, add no child.
        if (text.length() > 0) {
            result.append(Component.literal(text.toString()).withStyle(formats.toArray(new ChatFormatting[0])));
            text.setLength(0);
        }
    }
}
