package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

/**
 * For each vertex index, the TreeBitSet handle of the indexes it has edges to.
 */
class Edges extends IntegerArray {
}
