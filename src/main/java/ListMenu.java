import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    int selected = -1;
    int scrollTop;
    public int cellWidth;
    public int cellHeight;
    int rowCount;
    public boolean enabled = true;
    public boolean drawFrame = true;
    public String[] captions = null;
    public int[] counts = null;
    public boolean clipEnabled;
    int scrollOffset;
    public String[] items;
    public String[] itemDescs;
    public Image[] icons;
    public int itemCount;
    static ListMenu focused;
    public byte alignMode;
    int textColor = 16777215;
    public int topOffset;
    public byte disabledIndex = -2;
    public byte colorFlag;
    boolean shown;
    boolean wrapAround;
    int[] xs;
    int[] ys;
    public int animStep;
    boolean autoCenter = true;
    boolean cursorMode;
    Image[] cursorImages; // [0] cell background, [1] selection frame

    public ListMenu(String caption, String[] itemList, int x, int y, int rows, int cols, int cellSize) {
        items = itemList;
        int totalItems = 0;
        if (items == null)
            totalItems = 0;
        else
            totalItems = items.length;
        setLayout(totalItems, x, y, rows, cols);
        cellWidth = cellSize;
        // The caption is wrapped to the box width less 16 pixels of margin.
        if (caption != null)
            captions = Util.wrapText(caption, getBoxWidth() - 16);
        reset();
        activate();
    }

    public final void usePointer() {
        drawFrame = false;
        cursorMode = true;
    }

    public ListMenu(Image[] iconList, int x, int y, int rows, int cols) {
        icons = iconList;
        // iconList must be non-null; its length sets the item count.
        setLayout(icons.length, x, y, rows, cols);
        reset();
    }

    public final void centerHorizontally() {
        originX = (Draw.screenWidth - getBoxWidth()) / 2;
    }

    public final void centerVertically() {
        originY = (Draw.screenHeight - getBoxHeight()) / 2;
    }

    public final void setCoordinates(int[] xArray, int[] yArray) {
        xs = xArray;
        ys = yArray;
    }

    public final int getBoxWidth() {
        return cellWidth * columns + 8;
    }

    public final int getBoxHeight() {
        int captionHeight = 0;
        if (captions != null)
            captionHeight = captions.length * 14;
        // Captions count 14 pixels per line here, while paint uses 18 per line plus 2.
        return captionHeight + cellHeight * visibleRows + 16;
    }

    private void setLayout(int totalItems, int x, int y, int rows, int cols) {
        originX = x;
        originY = y;
        visibleRows = rows;
        columns = cols;
        cellWidth = 35;
        cellHeight = 20;
        itemCount = totalItems;
        // rowCount is the number of rows rounded up, e.g. 7 items in 3 columns gives 3 rows;
        // columns must not be zero.
        rowCount = totalItems / columns;
        if (rowCount * columns < totalItems)
            rowCount++;
    }

    public final void reset() {
        animStep = 0;
        scrollTop = 0;
        selected = 0;
    }

    private void notifyItem(int itemId, int selectedIndex) {
        Effects.instance.onMenuAction(this, selectedIndex);
    }

    public final void activate() {
        focused = this;
        setShown(true);
    }

    private void setShown(boolean visible) {
        if (autoCenter)
            centerHorizontally();
        shown = visible;
    }

    public final void paint(Graphics g) {
        byte animationSteps = 10;
        animStep++;
        // animStep saturates at 10 so it never overflows while the menu is shown.
        if (animStep >= animationSteps)
            animStep = animationSteps;
        if (!shown)
            return;
        int captionHeight = 0;
        if (captions == null)
            captionHeight = 0;
        else
            captionHeight = captions.length * 18 + 2;
        captionHeight += topOffset;

        if (drawFrame) {
            int extraPadding = 8;
            if (visibleRows == 0 || columns == 0 || items == null)
                extraPadding = 6;
            // opening animation: the frame grows over the first two frames
            if (animStep <= 2) {
                int boxWidth = columns * cellWidth + 12;
                int boxHeight = visibleRows * cellHeight + extraPadding + captionHeight + 6;
                int scaleWidth = boxWidth / 6;
                int scaleHeight = boxHeight / 6;
                if (animStep == 2) {
                    scaleWidth = boxWidth / 4;
                    scaleHeight = boxHeight / 4;
                }
                Util.drawPanel(g,
                        originX - 2 + (boxWidth - scaleWidth) / 2,
                        originY - 2 + (boxHeight - scaleHeight) / 2,
                        scaleWidth, scaleHeight, true);
                return;
            }
            Util.drawPanel(g, originX - 2, originY - 2, columns * cellWidth + 12,
                    extraPadding + visibleRows * cellHeight + captionHeight + 6, true);
        }

        if (captions != null) {
            for (int i = 0; i < captions.length; i++) {
                g.setColor(0);
                // Each caption is drawn in black one pixel down and right, then in the text color,
                // giving a drop shadow.
                g.drawString(captions[i], originX + 8, originY + 5 + i * 18 + topOffset, 20);
                g.setColor(textColor);
                g.drawString(captions[i], originX + 7, originY + 4 + i * 18 + topOffset, 20);
            }
        }

        if (clipEnabled)
            g.setClip(originX + 3, originY + 3, getBoxWidth() - 6, getBoxHeight() - 6);

        int iconX = 0;
        int iconY = 0;
        int iconIndex = 0;
        int iconX0 = 0;
        int iconY0 = 0;
        int offsetY = 0;

        // Rows run from scrollTop over visibleRows rows; iconIndex can exceed the item count on
        // the last row, which the icon and item branches check.
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                iconX = originX + iconX0 + cellWidth * col + 0;
                iconY = originY + iconY0 + cellHeight * (row - scrollTop) + 0;

                iconIndex = row * columns + col;

                if (icons != null) {
                    if (iconIndex < icons.length) {
                        if (cursorImages != null && icons[iconIndex] != null)
                            Draw.drawImage(g, cursorImages[0], iconX + iconX0 + (cellWidth - icons[iconIndex].getWidth() - 1) / 2, iconY + captionHeight - scrollOffset + offsetY + (cellHeight - icons[iconIndex].getHeight() - 1) / 2);
                        if (selected == iconIndex && focused == this && !cursorMode) {
                            if (icons[iconIndex] != null) {
                                if (cursorImages == null)
                                    Util.drawPanel(g, iconX + iconX0 + 2 + (cellWidth - icons[iconIndex].getWidth() - 1) / 2, iconY + captionHeight - scrollOffset + offsetY + 2 + (cellHeight - icons[iconIndex].getHeight() - 1) / 2, icons[iconIndex].getWidth() + 5, icons[iconIndex].getHeight() + 5, false);
                                else
                                    Draw.drawImage(g, cursorImages[1], iconX + iconX0 + (cellWidth - icons[iconIndex].getWidth() - 1) / 2, iconY + captionHeight - scrollOffset + offsetY + (cellHeight - icons[iconIndex].getHeight() - 1) / 2);
                            } else {
                                Util.drawPanel(g, iconX + iconX0 + 4, iconY + captionHeight - scrollOffset + 3 + offsetY, cellWidth, cellHeight, true);
                            }
                        }

                        if (selected == iconIndex && focused == this) {
                            g.setColor(Util.colorWhite);
                            if (cursorMode)
                                Draw.drawImage(g, Util.arImage, xs[row] - 8, ys[row]);
                            else if (xs != null)
                                g.drawRoundRect(xs[row], ys[row], 20, 20, 3, 3);
                        }

                        if (xs == null) {
                            if (icons[iconIndex] != null) {
                                int offsetX = 0;
                                if (items == null)
                                    offsetX = (cellWidth - icons[iconIndex].getWidth() - 1) / 2;
                                if (Util.platformType == 16)
                                    Draw.drawImage(g, icons[iconIndex], iconX + iconX0 + 5 + offsetX - 2, iconY + captionHeight - scrollOffset + offsetY + 5 + (cellHeight - icons[iconIndex].getHeight() - 1) / 2 - 2);
                                else if (Util.platformType == 19)
                                    Draw.drawImage(g, icons[iconIndex], iconX + iconX0 + 5 + offsetX - 1, iconY + captionHeight - scrollOffset + offsetY + 5 + (cellHeight - icons[iconIndex].getHeight() - 1) / 2 - 1);
                                else
                                    Draw.drawImage(g, icons[iconIndex], iconX + iconX0 + 5 + offsetX, iconY + captionHeight - scrollOffset + offsetY + 5 + (cellHeight - icons[iconIndex].getHeight() - 1) / 2);
                                if (counts != null)
                                    Draw.drawDigits(g, Util.bannerImage, counts[Util.availableItemIndex[iconIndex]] + "", iconX + iconX0 + 14 + (cellWidth - icons[iconIndex].getWidth() - 1) / 2, iconY + captionHeight - scrollOffset + offsetY + 15 + (cellHeight - icons[iconIndex].getHeight() - 1) / 2, 6, 0);
                                g.setColor(-1);
                            }
                        } else if (icons[iconIndex] != null) {
                            Draw.drawImage(g, icons[iconIndex], xs[row] + (20 - icons[iconIndex].getWidth() - 1) / 2 + 1, ys[row] + (20 - icons[iconIndex].getHeight()) / 2 + 1);
                            g.setColor(-1);
                        }
                    } else if (selected == iconIndex && focused == this) {
                        Util.drawPanel(g, iconX + iconX0 + 4, iconY + captionHeight - scrollOffset + 3 + offsetY, cellWidth, cellHeight, true);
                    }
                }

                if (items != null) {
                    int menuItemExtraOffset = 0;
                    g.setColor(0);
                    if (alignMode == 1 && iconIndex < items.length)
                        menuItemExtraOffset = (cellWidth * columns - Util.measureText(items[iconIndex], Draw.font)) / 2 - 5;
                    if (selected == iconIndex && disabledIndex != iconIndex)
                        g.setColor(Util.colorYellow);
                    else
                        g.setColor(Util.colorWhite);
                    if (!enabled)
                        g.setColor(16777215);

                    if (alignMode == 1 && iconIndex < items.length)
                        menuItemExtraOffset = (cellWidth * columns - Util.measureText(items[iconIndex], Draw.font)) / 2 - 5;
                    if (icons != null)
                        menuItemExtraOffset += icons[0].getWidth() + 5;
                    if (iconIndex < items.length) {
                        if (iconIndex == items.length - 1) {
                            if (colorFlag == -1)
                                g.setColor(Util.colorGreen);
                            else if (colorFlag == 1)
                                g.setColor(Util.colorRed);
                        }
                        g.drawString(items[iconIndex], iconX + iconX0 + 9 + menuItemExtraOffset, iconY + captionHeight - scrollOffset + offsetY + 5, 20);
                    }
                }

                if (selected == row * columns + col && itemDescs != null) {
                    Util.drawPanel(g, iconX, iconY + captionHeight - 23, Util.measureText(itemDescs[iconIndex], Draw.font) + 4, 23, true);
                    Util.drawOutlinedText(g, itemDescs[iconIndex], iconX + 3, iconY + captionHeight - 20, 0, Util.colorYellow);
                }
            }
        }
        // The clip is always restored to the full screen, undoing any clip set above.
        g.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
    }

    public final int getSelectedIndex() {
        if (itemCount > 0 && selected < itemCount)
            return selected;
        return -1;
    }

    public final void handleKey(int keyCode) {
        if (!enabled)
            return;
        // Keys are ignored during the first frames of the opening animation.
        if (animStep <= 3)
            return;
        // A select key notifies only while a valid entry is selected, and not the disabledIndex one.
        if (Util.isSelectKey(keyCode) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)) {
            if (getSelectedIndex() != disabledIndex)
                notifyItem(0, getSelectedIndex());
        }

        switch (keyCode) {
            case -1: // up
            case 50:
                if (rowCount > 1) {
                    // Moving up from the top visible row scrolls the view by one row first.
                    if (scrollTop > 0 && selected / columns - scrollTop <= 0)
                        scrollTop--;
                    if (selected >= columns)
                        selected -= columns;
                    else if (!wrapAround) {
                        // Without wrap-around, leaving the top row jumps to the same column in the
                        // last row, or the last item if that row is short; e.g. 7 items in 3
                        // columns, column 2 from the top goes to item 6.
                        selected = selected % columns;
                        int lastColumn = (itemCount - 1) % columns;
                        if (selected >= lastColumn)
                            selected = itemCount - 1;
                        else
                            selected = itemCount - 1 + selected - lastColumn;
                        if (visibleRows > rowCount)
                            scrollTop = 0;
                        else
                            scrollTop = rowCount - visibleRows;
                    }
                }
                break;
            case -3: // left
            case 52:
                if (columns > 1) {
                    if (selected >= 1) {
                        selected--;
                        // Stepping left out of the first column of a row lands in the previous
                        // row's last column.
                        if (selected % columns == columns - 1) {
                            if (wrapAround)
                                selected++;
                            else {
                                if (rowCount > visibleRows) {
                                    if (selected / columns - scrollTop <= visibleRows / 2 && scrollTop > 0)
                                        scrollTop--;
                                }
                                return;
                            }
                        }
                    } else if (!wrapAround) {
                        selected = itemCount - 1;
                        if (rowCount > visibleRows)
                            scrollTop = rowCount - visibleRows;
                        else
                            scrollTop = 0;
                        return;
                    }
                }
                break;
            case -2: // down
            case 56:
                if (rowCount > 1) {
                    if (rowCount - scrollTop > visibleRows) {
                        if (selected / columns - scrollTop >= visibleRows - 1)
                            scrollTop++;
                    }
                    selected += columns;
                    // Passing the last item either returns to the top row at the same column, or
                    // undoes the move when wrap-around is on.
                    if (selected > itemCount - 1) {
                        if (!wrapAround) {
                            scrollTop = 0;
                            selected = selected % columns;
                            return;
                        }
                        selected -= columns;
                        return;
                    }
                }
                break;
            case -4: // right
            case 54:
                if (columns > 1) {
                    if (selected < itemCount - 1) {
                        selected++;
                        if (wrapAround) {
                            // With wrap-around on, a right step that enters a new row is undone.
                            if (selected % columns == 0) {
                                selected--;
                                return;
                            }
                        } else if (rowCount - scrollTop > visibleRows) {
                            if (selected / columns - scrollTop >= visibleRows / 2)
                                scrollTop++;
                            return;
                        }
                    } else if (!wrapAround) {
                        selected = 0;
                        scrollTop = 0;
                        return;
                    }
                }
                break;
        }
    }

    public final void scroll() {
        if (!clipEnabled)
            return;
        // Scrolling stops once the last page is in view.
        if (scrollTop >= rowCount - visibleRows)
            return;
        scrollOffset++;
        // scrollOffset counts pixels within a row; each full cellHeight advances scrollTop by one
        // row.
        if (scrollOffset >= cellHeight) {
            scrollOffset = 0;
            scrollTop++;
        }
    }
}
