/*
 * Holds a list of MyMapEntryType entries in the public field entry, which starts empty.
 */
package ru.garmebex.core.other.utils.xmladapter;

import java.util.ArrayList;
import java.util.List;

public class MyMapType {


    public MyMapType(){
    }

    public List<MyMapEntryType> entry = new ArrayList<>();

}
