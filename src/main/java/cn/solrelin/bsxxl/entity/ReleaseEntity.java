/*
 * Collects a type code, one optional skill position and an ordered list of board positions, each a
 * col/row pair held in the nested Pos.
 */
package cn.solrelin.bsxxl.entity;

import java.util.ArrayList;

public class ReleaseEntity {
    
    private int iType;
    private Pos skillPos;
    private ArrayList<Pos> pos = new ArrayList<Pos>();

    /**
     * Appends, so duplicates are kept and getPos indexes follow insertion order.
     */
    public void addPos(int col, int row) {
        pos.add(new Pos(col, row));
    }
    
    /**
     * Index must be below getLen, otherwise ArrayList throws IndexOutOfBoundsException; the stored
     * Pos itself is returned, so calling setPos on it changes the list entry.
     */
    public Pos getPos(int index) {
        return pos.get(index);
    }
    
    public void setSkillPos(int col, int row) {
        skillPos = new Pos(col, row);
    }
    
    /**
     * Null until setSkillPos has been called.
     */
    public Pos getSkillPos() {
        return skillPos;
    }
    
    public void setType(int type) {
        iType = type;
    }
    
    public int getType() {
        return iType;
    }
    
    public int getLen() {
        return pos.size();
    }
    
    public static class Pos {
        private int col;
        private int row;
        public int getCol() {
            return col;
        }
        public int getRow() {
            return row;
        }
        
        public void setPos(int col, int row) {
            this.col = col;
            this.row = row;
        }
        
        public Pos(int col, int row) {
            this.col = col;
            this.row = row;
        }
        
    }
    
    
}
