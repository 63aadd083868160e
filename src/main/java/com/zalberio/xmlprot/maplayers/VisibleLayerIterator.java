package com.zalberio.xmlprot.maplayers;

import com.zalberio.mapj.AbstractLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.Verify;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that loops through layers in a map, returning visible layers 
 * only.
 */

final class VisibleLayerIterator implements Iterator {

  private MapJ map;
  private int index;
  private boolean hasMore;
  private int layerCount;

  /**
   * Covers every layer in the map.
   */
  public VisibleLayerIterator(MapJ mapj){
    this(mapj, mapj.getLayers().size());
  }
  
  public VisibleLayerIterator(MapJ mapj, int end){
    super();
    
    Verify.notNull(mapj, "mapj");
    this.map = mapj;
    // Starts at -1 so the first hasNext moves to layer 0.
    this.index = -1;
    this.hasMore = true;
    this.layerCount = end;
    
  }

  /**
   * Returns true if the iteration has more elements.
   */
  public boolean hasNext(){
    // Each call advances to the next visible layer. Call hasNext exactly once before each next, or
    // a visible layer is passed over.
    if(hasMore){
      while(true){
        
        index++;//initial value is -1, so first call to hasNext is 0 (the first layer)
        
        if(index >= layerCount){
          hasMore = false;//we are at the end
          break;
        }
        
        AbstractLayer layer = map.getLayers().get(index);
       
        try{
          if(layer.isVisibleAtCurrentZoom()){
            break;//index now refers to the current layer
          }
        }
        catch(Exception e){
          // A failed visibility check ends the iteration before rethrowing unchecked.
          hasMore = false;
          throw new RuntimeException(e);
        }
        
          //not visible so loop again asking is the next visible
      }
      
      hasMore = index < layerCount;
    }
    
    return hasMore;
    
  }

  /**
   * Returns the current visible element in the iteration (starts at the 0th layer).
   */
  public Object next(){
    if(!hasMore){
      throw new NoSuchElementException();
    }
    
    // next does not advance. It returns the layer hasNext stopped on.
    return map.getLayers().get(index);
  }

  /**
   * Returns the index in the MapJ's layer list of the current layer
   */
  public int getCurrentIndex(){
    return index;
  }
  
  /**
   * Not supported.
   */
  public void remove(){
    throw new UnsupportedOperationException();
  }

}
