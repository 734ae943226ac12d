/*
 * A timestamped float array. toString prints "(v0,v1,...)" and needs a non-empty values array.
 */
package app.wifi.model;

public class FloatVector {

    public float[] values;
    public long timestamp;

    @Override
    public String toString(){
        String result = "(";
        for(int i=0; i<values.length-1; i++){
            result += values[i] + ",";
        }
        result += values[values.length - 1] + ")";
        return result;
    }
}
