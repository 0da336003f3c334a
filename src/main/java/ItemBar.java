/*
 * Lays out and draws a row of category tabs inside a framed panel and tracks which tab is
 * selected. setup must run before the other methods: it stores the labels and icons, resets the
 * selection, and spaces the slots evenly using the width of the first label. onKey then moves the
 * selection, and paint reads the same static layout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The tab bar over the inventory list: one label per item category, with the selected tab marked.
 */
public final class ItemBar {
    // Integrity guards; each entry point does nothing unless they match the constant table
    public static int guardA = 38485, guardB = 60267;
    private static int viewMode;
    private static String[] itemLabels;
    private static int[] itemIcons;
    public static int selectedIndex;
    private static int startX, slotWidth;

    public static void setup(int mode, String[] labels, int[] icons) {
        if (guardA != ConstantTable.seeds[18]) return;
        viewMode = mode;
        itemLabels = labels;
        itemIcons = icons;
        selectedIndex = 0;
        int textW = GameScreen.font.stringWidth(labels[0]);
        // All labels are taken to be as wide as labels[0]. For example, with panelWidth 176 and
        // four labels of width 24, gap is (176-6-96)/5, which floors to 14, so startX is 17 and
        // slotWidth is 38.
        int gap = (GameScreen.panelWidth - 6 - textW * labels.length) / (labels.length + 1);
        startX = gap + 3;
        slotWidth = gap + textW;
    }

    public static boolean onKey(int keyCode) {
        if (guardA != ConstantTable.seeds[18]) return false;
        // The index never leaves 0..length-1, and true is returned only when it changed.
        if (keyCode == 2 && selectedIndex > 0) { selectedIndex--; return true; }
        if (keyCode == 5 && selectedIndex < itemLabels.length - 1) { selectedIndex++; return true; }
        return false;
    }

    public static void paint(Graphics g, boolean oldStyle) {
        if (guardB != ConstantTable.seeds[19]) return;
        if (oldStyle) {
            // This replaces the layout computed in setup, and the change persists for later
            // paints.
            startX = 15;
            slotWidth = 60;
        }
        g.drawImage(GameScreen.frame1Image, 0, 0, 20);
        GameScreen.drawOutlinedText("\u7269\u54c1\u680f", 62, 8, 13222820, 7297864, 20, g);
        int boxX = 8, boxY = 43, boxW = 154, boxH = 88;
        g.setColor(10916736);
        g.drawRect(boxX, boxY, boxW, boxH);
        g.setColor(16777215);
        g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        g.setColor(13222820);
        g.fillRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
        for (int i = 0; i < itemLabels.length; i++) {
            // Mode 0 draws every label and puts a highlight image behind the selected one. Other
            // modes show only the selected tab as text and draw the rest as charSheet frames
            // indexed by itemIcons.
            if (viewMode == 0) {
                int col = 7297864;
                if (selectedIndex == i) {
                    g.drawImage(GameScreen.frame4Image, startX - 2 + i * slotWidth, 26, 20);
                }
                g.setColor(col);
                g.drawString(itemLabels[i], startX + i * slotWidth, 26, 20);
            } else if (selectedIndex == i) {
                g.drawString(itemLabels[i], startX + i * slotWidth, 6, 20);
            } else {
                GameScreen.charSheet.drawFrame(g, itemIcons[i], startX + i * slotWidth, 5);
            }
        }
    }
}
