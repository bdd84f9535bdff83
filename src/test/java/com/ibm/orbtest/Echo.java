package com.ibm.orbtest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** An RMI-IIOP remote interface and the values the tests send through it. */
public interface Echo extends Remote {
    /** Gives back what it got. */
    Serializable echo(Serializable v) throws RemoteException;

    /** Whether both arguments arrived as one object. */
    boolean same(Serializable a, Serializable b) throws RemoteException;

    /** "checked" throws EchoException, anything else an IllegalStateException. */
    void fail(String how) throws RemoteException, EchoException;

    class EchoException extends Exception {
        public EchoException(String msg) {
            super(msg);
        }
    }

    /** Writes its own form: a count of items and the items; the size is worked out again. */
    class Custom implements Serializable {
        transient List<String> items = new ArrayList<>();
        transient int size;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeInt(items.size());
            for (String s : items)
                out.writeUTF(s);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            items = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--)
                items.add(in.readUTF());
            size = items.size();
        }
    }

    class Ext implements Externalizable {
        public long a;
        public String b;

        public Ext() {
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(a);
            out.writeObject(b);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            a = in.readLong();
            b = (String) in.readObject();
        }
    }

    class Node implements Serializable {
        public String name;
        public Node next;
        public Object[] extra;
    }
}
