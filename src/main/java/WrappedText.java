/*
 * Wraps a string into lines that fit a pixel width in one of two fonts, leaving room beside the
 * first lines for an optional icon frame from ResourceCache, and draws the result. The constructor
 * does all layout once: it splits at newlines, spaces and hyphens, cuts by characters when no
 * break fits, and fixes the icon and text offsets and the total height. paint only draws the
 * stored lines and the icon at a given origin. The icon's frame record supplies its width, height
 * and anchor, so that frame must be loaded before construction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    /**
     * Break characters in the order tried: a newline ends the line, a segment stops before a
     * space, and a hyphen stays in its segment.
     */
    private static final char[] breakChars = {
        '\n', ' ', '-',
    };
    /**
     * Only the first element is used, as the icon's frame id; null means no icon.
     */
    public int[] icon;
    public boolean showIcon = true;
    public final int style;
    private Font font;
    private final int iconHeight;
    /**
     * Top of the first text line; it equals iconHeight when the width leaves no room beside the
     * icon, so the text starts below it.
     */
    private int firstLineY = 0;
    public final int width;
    public final int height;
    public final String[] lines;
    public int iconX;
    public int iconOffsetY;
    /**
     * Left edge of the lines beside the icon: iconX before the anchor adjustment, plus the icon
     * width and a 5-pixel gap.
     */
    private final int textX;

    public WrappedText(final String text, final int width, final int style) {
        this(text, width, style, null);
    }

    public WrappedText(final String text, final int width, final int style, final int iconId) {
        this(text, width, style, new int[] {
                        iconId
                    });
    }

    public WrappedText(final String originalText, final int width, final int style, final int[] iconFrameId) {
        Vector lines = new Vector(2);
        this.icon = iconFrameId;
        this.style = style;
        // Style bit 0 selects the bold font; bit 1 centres text and icon.
        if ((this.style & 0x1) == 0x1) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        int currentChar = 0;
        int iconWidth;
        if (iconFrameId != null) {
            this.iconHeight = ResourceCache.getFrameField(iconFrameId[0], 3);
            iconWidth = ResourceCache.getFrameField(iconFrameId[0], 2);
        } else {
            this.iconHeight = 0;
            iconWidth = 0;
        }

        if (width <= iconWidth) {
            this.firstLineY = this.iconHeight;
        }

        int lineCount = 0;
        while (currentChar < originalText.length()) {
            // Lines beside the icon leave room for it
            int maxWidth;
            // A line counts as beside the icon while its top lies above iconHeight, and it loses
            // the icon width plus 5 pixels.
            if (this.firstLineY + lineCount * this.font.getHeight() < this.iconHeight) {
                maxWidth = width - iconWidth - 5;
            } else {
                maxWidth = width;
            }

            int lineEnd = currentChar;

            int lineWidth;
            // Grows lineEnd one segment at a time, trying newline, space and hyphen in that order
            // and taking the first segment that still fits; it stops once a newline segment is
            // taken or none fits.
            for (lineWidth = 0; lineWidth < maxWidth;) {
                int breakChar;
                for (breakChar = 0; breakChar < WrappedText.breakChars.length; ++breakChar) {
                    int breakIndex = originalText.indexOf(WrappedText.breakChars[breakChar], lineEnd);
                    // A newline right at lineEnd ends the line here; lineWidth is set to 1 so an
                    // empty line is still added rather than cut by characters.
                    if (breakChar == 0 && lineEnd == breakIndex) {
                        lineWidth = 1;
                        breakChar = WrappedText.breakChars.length;
                        break;
                    }

                    // A break at lineEnd or the next character is passed over by searching again
                    // from lineEnd+1, so a segment after the first begins with its space.
                    if (breakChar != 0 && breakIndex <= lineEnd + 1) {
                        breakIndex = originalText.indexOf(WrappedText.breakChars[breakChar], lineEnd + 1);
                    }

                    if (breakIndex == -1) {
                        // With no further break character the segment runs to the end of the text.
                        breakIndex = originalText.length();
                    } else if (breakChar != 1 && breakChar != 0) {
                        // A hyphen stays at the end of the line
                        ++breakIndex;
                    }

                    if (lineEnd != breakIndex && lineWidth + this.font.stringWidth(originalText.substring(lineEnd, breakIndex)) <= maxWidth) {
                        lineWidth += this.font.stringWidth(originalText.substring(lineEnd, breakIndex));
                        lineEnd = breakIndex;
                        if (breakChar == 0) {
                            breakChar = WrappedText.breakChars.length;
                        }
                        break;
                    }
                }

                if (breakChar == WrappedText.breakChars.length) {
                    break;
                }
            }

            // No break point fits: cut the text by characters
            if (lineWidth == 0) {
                StringBuffer sb = new StringBuffer();

                // Characters are added while the buffer is narrower than maxWidth, then the last
                // one is removed, so lineWidth here counts characters, not pixels.
                for (int i = currentChar; i < originalText.length(); ++i) {
                    if (this.font.stringWidth(sb.toString()) < maxWidth) {
                        sb.append(originalText.charAt(i));
                        ++lineWidth;
                    } else {
                        if (lineWidth > 0) {
                            --lineWidth;
                            sb.deleteCharAt(lineWidth);
                        }
                        break;
                    }
                }
                currentChar = currentChar + lineWidth;
                lines.addElement(sb.toString());
            } else {
                lines.addElement(originalText.substring(currentChar, lineEnd));
                currentChar = lineEnd;
            }

            // One newline and then one space after the line are consumed so the next line does not
            // begin with them.
            if (currentChar >= 0 && currentChar < originalText.length() && originalText.charAt(currentChar) == '\n') {
                ++currentChar;
            }

			if (currentChar >= 0 && currentChar < originalText.length() && originalText.charAt(currentChar) == ' ') {
                ++currentChar;
            }

            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }

            ++lineCount;
        }

        int lineCounter = lines.size();

        this.lines = new String[lineCounter];

        for (int i = 0; i < lineCounter; this.lines[i] = lines.elementAt(i).toString(), ++i) {
        }

        if (this.icon != null) {
            if ((this.style & 0x2) != 0) {
                int widestWidth = 0;
                int y = this.firstLineY;

                for (int lineIndex = 0; lineIndex < lineCounter && y < this.iconHeight; y += this.font.getHeight(), ++lineIndex) {
                    int textWidth = this.font.stringWidth(this.lines[lineIndex]);

                    if (textWidth > widestWidth) {
                        widestWidth = textWidth;
                    }
                }

                if (widestWidth == 0) {
                    this.iconX = width - iconWidth >> 1;
                } else {
                    this.iconX = width - (widestWidth + iconWidth + 5) >> 1;
                }
            } else {
                this.iconX = 0;
            }

            this.textX = this.iconX + iconWidth + 5;
            // drawFrame subtracts the anchor fields, so adding them here puts the icon's left and
            // top edges at iconX and at y.
            this.iconX += ResourceCache.getFrameField(this.icon[0], 4);
            this.iconOffsetY = ResourceCache.getFrameField(this.icon[0], 5);
        } else {
            this.iconX = 0;
            this.iconOffsetY = 0;
            this.textX = 0;
        }

        this.width = width;
        // Tall enough for every line and for the icon, whichever needs more.
        this.height = Math.max(lineCounter * this.font.getHeight() + this.firstLineY, this.iconHeight);
    }

    public final void paint(Graphics g, int x, int y) {
        g.setFont(this.font);
        int lineCount = this.lines.length;
        int start = this.firstLineY;

        for (int idx = 0; idx < lineCount; ++idx) {
            boolean besideIcon = start < this.iconHeight;
            // Lines beside the icon stay left-aligned at textX even when centring; lines below it
            // are centred on the width when style bit 1 is set.
            if ((this.style & 0x2) == 0x2 && !besideIcon) {
                g.drawString(this.lines[idx], x + (this.width >> 1), y + start, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(this.lines[idx], x + (besideIcon ? this.textX : 0), y + start, Graphics.TOP | Graphics.LEFT);
            }

            start += this.font.getHeight();
        }

        if (this.icon != null && this.showIcon) {
            ResourceCache.drawFrame(x + this.iconX, y + this.iconOffsetY, this.icon[0], g);
        }
    }
}
