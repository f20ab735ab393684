/*
 * Tracks a rectangular area of the screen and repaints only what has changed. A panel either
 * repaints its whole area, when needsRedraw is set, or repaints a list of dirty rectangles. Other
 * panels push those rectangles into it through refreshRegion when they move, resize, hide or
 * change place. paint calls the subclass's paint(Graphics, Bounds) once for the whole area or once
 * per dirty rectangle, each cut to bounds and to the optional clipRect. refreshRegion reads the
 * shared layer, overlay and top-panel tables in Screen and sets Screen.dirty.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Panel {
	
	public Bounds bounds;
        public boolean visible;
        public boolean needsRedraw;
	public byte layer;
	public byte type;
        public byte placeIndex;
        public byte placeLayer;
        public byte dirtyState;
        /**
         * Dirty rectangles are stored flat, four shorts each, as left, top, right, bottom.
         * dirtyCount is the number of shorts in use, and the methods here keep it a multiple of
         * four.
         */
        public short dirtyRects[];
	public short dirtyCount;
	public Bounds clipRect;
	
	public Panel(Bounds bounds) {
            if (bounds != null) {
                this.bounds = new Bounds(bounds);
            } else {
                this.bounds = null;
            }
            this.visible = true;
            this.needsRedraw = true;
            // 120 shorts leave room for 30 rectangles; addDirtyRect decides how many are kept.
            this.dirtyRects = new short[120];
            this.dirtyCount = 0;
	}
	
	public abstract void onKey(byte keyCode);
	
	/**
	 * refreshRegion runs before and after the change. Panels overlapping the old area and panels
	 * overlapping the new area both get a dirty rectangle. 50 is passed as maxLayer.
	 */
	public final void resize(int width, int height) {
            refreshRegion((byte) 50);
            bounds.setSize(width, height);
            refreshRegion((byte) 50);
	}
	
	public final void translate(int x, int y) {
            refreshRegion((byte) 50);
            bounds.translate(x, y);
            refreshRegion((byte) 50);
	}
	
	public final void setVisible(boolean visible) {
            // Showing the panel needs only its own full repaint. Hiding it pushes its area to
            // overlapping panels so they repaint what it covered.
            if(visible) {
                if(!this.visible) {
                    needsRedraw = true;
                    this.visible = true;
                }
            } else {
                if(this.visible) {
                    refreshRegion((byte) 50);
                    this.visible = false;
                }
            }
	}
		
	/**
	 * True when a clipRect is set and does not fully contain bounds, so part of the panel is cut
	 * off.
	 */
	public final boolean isClipped() {
            return clipRect != null && !Bounds.contains(clipRect.x, clipRect.y, clipRect.right, clipRect.bottom,
                    bounds.x, bounds.y, bounds.right, bounds.bottom);
	}

	public final boolean hasClipRect() {
            if(clipRect!=null)
                return true;
            else
                return false;
	}
	
	// Marks this panel for redraw and adds its area as a dirty rect
	// to every overlapping panel.
	public final void refreshRegion(byte maxLayer) {
            needsRedraw = true;
            // Copies of bounds are used so that the later copyFrom calls on collision leave the
            // panel's own bounds unchanged.
            Bounds current = new Bounds(bounds);
            Bounds collision = new Bounds(0,0,0,0);
            for(int layerId=0; layerId<Game.layerCount; layerId++) {
		if(!Game.isLayerHidden(layerId)) {
			for(int index=0; index<Screen.layerCounts[layerId]; index++) {
				Panel panel;
				if((panel=Screen.layers[layerId][index])!=null) {
                                    collision.copyFrom(panel.bounds);
                                    // A panel in a shown layer gets the rectangle when it overlaps
                                    // this one and either its layer index is above this panel's
                                    // placeLayer or its layer field is below maxLayer. Overlays
                                    // and topPanel get it whenever they overlap.
                                    if((layerId > placeLayer || maxLayer > panel.layer)&&collision.intersects(current))
					panel.addDirtyRect(current);
                                }
                        }
                }
            }	
            for(int index=0; index<Screen.overlayCount; index++) {
			Panel panel;
			if((panel=Screen.overlays[index])!=null) {
                            collision.copyFrom(panel.bounds);
                            if(collision.intersects(current))
				panel.addDirtyRect(current);
                        }
            }
            Panel panel = Screen.topPanel;
            collision.copyFrom(panel.bounds);
            if(collision.intersects(current))
                panel.addDirtyRect(current);
            Screen.dirty = true;
	}
	
	public final void setPlace(int index, int layer) {
            placeIndex = (byte)index;
            placeLayer = (byte)layer;
            // The area is refreshed after the new place is stored, so the layer test in
            // refreshRegion uses the new placeLayer.
            refreshRegion((byte) 50);
	}
	
	
	public abstract void paint(Graphics graphics, Bounds dirtyRegion);
	
	public final void paint(Graphics graphics) {
            // A hidden panel returns before dirtyCount is reset, so rectangles keep collecting.
            // setVisible(true) then sets needsRedraw, and the full repaint drops them.
            if(!visible)
                return;
            Bounds dirtyRegion = new Bounds(bounds);
            // The full repaint ignores the dirty list; dirtyCount is cleared after the branch.
            if(needsRedraw) {
                    if(hasClipRect())
                        dirtyRegion.clip(clipRect);
                    if(dirtyRegion.width()>0 && dirtyRegion.height()>0)
                        paint(graphics, dirtyRegion);
                    needsRedraw = false;
            } else {
                // Rectangles are taken from the end of the list, newest first. Each is cut to
                // bounds and to clipRect, and empty results are skipped.
                while(dirtyCount>0) {
                    dirtyRegion.copyFrom(bounds);
                    dirtyRegion.clip(new Bounds(dirtyRects[dirtyCount-4], dirtyRects[dirtyCount-3], dirtyRects[dirtyCount-2], dirtyRects[dirtyCount-1]));
                    if(hasClipRect())
                        dirtyRegion.clip(clipRect);
                    if(dirtyRegion.width()>0 && dirtyRegion.height()>0)
                        paint(graphics, dirtyRegion);
                    dirtyCount -= 4;
                }
            }		
            dirtyCount = 0;
	}

	public final void addDirtyRect(Bounds r) {
            // Coordinates are narrowed to short, so values outside -32768..32767 wrap.
            short left = (short)r.x;
            short top = (short)r.y;
            short right = (short)r.right;
            short bottom = (short)r.bottom;
            
            for(int i=0; i<dirtyCount; i+=4) {
		// An existing rectangle already covers the new one, so nothing is added.
		if(Bounds.contains(dirtyRects[i], dirtyRects[i+1], dirtyRects[i+2], dirtyRects[i+3], left, top, right, bottom))
                    return;
		// The new rectangle covers this stored one, so it takes that slot and the loop stops.
		// Other stored rectangles it also covers stay in the list.
		if(Bounds.contains(left, top, right, bottom, dirtyRects[i], dirtyRects[i+1], dirtyRects[i+2], dirtyRects[i+3])) {
                    dirtyRects[i] = (short)r.x;
                    dirtyRects[i+1] = (short)r.y;
                    dirtyRects[i+2] = (short)r.right;
                    dirtyRects[i+3] = (short)r.bottom;
                    return;
		}
            }
            // With 29 rectangles stored, dirtyCount is 116 and 116+4 >= 120. dirtyCount drops to
            // 112, and the new rectangle overwrites the last one stored, so the list holds at most
            // 29.
            if(dirtyCount+4 >= dirtyRects.length)
		dirtyCount -= 4;
            dirtyRects[dirtyCount++] = (short)r.x;
            dirtyRects[dirtyCount++] = (short)r.y;
            dirtyRects[dirtyCount++] = (short)r.right;
            dirtyRects[dirtyCount++] = (short)r.bottom;
	}
}
