/**
 * Map item entry with its grid position, type, code, count and name id.
 * {@link #describe()} builds the text shown for it in the info panel.
 */
public final class ItemInfo  {
        // coordinates of the grid square this item occupies
            public int mapX = 0;
            public int mapY = 0;
            
            /** Entry type: 0 or 1, each described differently. */
            public byte category;
            public int code;
            /** Count read in seconds and stored in hours. */
            public int count;
            /** Key into the name table. */
            public int nameId;
            public int itemId;

            /**
             * Returns a new buffer on each call.
             */
            public final StringBuffer describe() {
                StringBuffer info = new StringBuffer();
                if (category == 0) {
                    info.append(' ');
                    info.append(CwMidlet.getString(289));
                    info.append(' ');
                    CwmlTextLayout.appendImage(info, 16);
                    info.append(' ');
                    info.append(code).append(' ');
                    CwmlTextLayout.appendImage(info, 17);
                    info.append(' ').append(CwMidlet.computeMineIncome(code, mapX, mapY)).append(' ');
                    // The occupancy and slot checks use the map cursor position, not this item's
                    // mapX and mapY.
                    if (MapScreen.mapState.isOwned(MapScreen.cursorX, MapScreen.cursorY)) {
                        info.append(CwMidlet.getString(291));
                    } else {
                        String material = "";
                        // With no slot at the cursor, material stays an empty string.
                        ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY));
                        if (slot != null) {
                            // slot.ownerId must be present in names. Otherwise material is null and
                            // the equals call below throws NullPointerException.
                            material = (String) CwMidlet.gameState.mapData.names.get(new Integer(slot.ownerId));
                        }
                        info.append(!material.equals(CwMidlet.getString(0)) ? material : CwMidlet.getString(310));
                    }
                } else if (category == 1) {
                    info.append(' ');
                    info.append(CwMidlet.getString(355));
                    // Shown only when positive. After the division by 3600 on load, that means at
                    // least one full hour.
                    if (count > 0) {
                        info.append(' ');
                        CwmlTextLayout.appendImage(info, 53);
                        info.append(' ');
                        info.append(count).append(' ');
                    }
                    info.append(' ');
                    CwmlTextLayout.appendImage(info, 15);
                    info.append(' ');
                    info.append(code).append(' ');
                    // nameId must be present in names, or the equals call below throws
                    // NullPointerException.
                    String name = (String) CwMidlet.gameState.mapData.names.get(new Integer(nameId));
                    info.append(!name.equals(CwMidlet.getString(0)) ? name : CwMidlet.getString(310));
                }
                return info;
            }
}
