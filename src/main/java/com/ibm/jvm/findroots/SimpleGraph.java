/*
 * Stores a directed graph whose vertices are int ids mapped to dense indexes, each with a size and
 * a TreeBitSet handle of child indexes, and runs depth-first walks, dominator computations and
 * subgraph extraction over it. The graph is built through addVertex and addEdge, during which
 * idToIndex creates a slot for each new id; complete() must then run before any traversal, because
 * it turns vertexIds into an index-to-id table. Traversals go through dfs, which drives a Stepper
 * holding explicit node and enumeration stacks and reports events to a Visitor, while the shared
 * deleted set hides vertices from every walk. Optional parent sets, recorded once
 * setRecordParents(true) has been called before building, feed getParents, getDominators and
 * pruneLeaves.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SortedIntEnumeration;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;
import com.ibm.jvm.util.html.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

public class SimpleGraph extends Base
{ 
   /**
    * Before completion this holds flushed ids kept sorted for searching; complete reorders it so
    * vertexIds.get(index) yields the id of that index, which every id-returning method relies on.
    */
   IntegerArray 	vertexIds     = new IntegerArray();
   /**
    * Parallel to vertexIds before completion, giving each sorted id its index; complete nulls it,
    * and idToIndex later reuses the field as the index table paired with orderedVertexIds.
    */
   IntegerArray		vertexIndexes = new IntegerArray();
   /**
    * Size per index, set to 1 by createSlot; reachFrom sums these.
    */
   IntegerArray		vertexSizes   = new IntegerArray();
   /**
    * Built lazily by idToIndex after completion: a sorted copy of the ids used for lookups, while
    * vertexIds stays in index order.
    */
   IntegerArray		orderedVertexIds;
   /**
    * Per index, an int handle to a TreeBitSet of child indexes; a handle of 0 is treated as the
    * empty set.
    */
   Edges		edges = new Edges();
   /**
    * Maps ids first seen since the last flush to their new index; consulted only when vertexIds
    * has no match.
    */
   HashMap		indexCache;
   /**
    * Number of vertices created so far, and the bound of every per-index loop.
    */
   int			size;
   /**
    * Indexes marked by deleteTree; Stepper and dfs skip them both as start nodes and as children.
    */
   BitSet		deleted = new BitSet();
   /**
    * Smallest and largest id seen before completion, used only to estimate a search hint in
    * idToIndex.
    */
   int			lowestId = Integer.MAX_VALUE;
   int			highestId = 0;
   /**
    * When set, addEdge and addVertex also store each edge reversed in parents, indexed by child.
    */
   boolean		recordParents;
   Edges		parents;
   /**
    * Set by complete(); switches idToIndex from creating vertices to pure lookup.
    */
   boolean		complete;
   /**
    * When false, addVertex ignores its size argument and the default of 1 stays.
    */
   boolean              sizeMatters;

   Document doc = new Document();

   // find-roots only
   BitSet		isValid;

   public SimpleGraph()
   {
      // Output is plain text unless svcdump.output.html is true; findroots.sizematters is read
      // once here and fixes sizeMatters for this graph.
      doc.setPlainText(!SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));
      sizeMatters = SvcdumpProperties.getBooleanProperty("findroots.sizematters", false); 
   }
      
   public SimpleGraph inverse(SimpleGraph newGraph)
   {
      complete();
      // Each edge v to c here becomes an edge c to v in newGraph, added by id so newGraph assigns
      // its own indexes.
      for (int v = 0; v < size; v++)
      {
         int vid = vertexIds.get(v); 
         IntEnumeration iter = TreeBitSet.elements(edges.get(v));
         while (iter.hasMoreElements())
         {
            int cindex = iter.nextInt();
            newGraph.addEdge(vertexIds.get(cindex), vid);
         }
      }
      newGraph.complete();
      return newGraph;
   }

   public int reachFrom(int vid, BitSet set)
   {
      complete();
      int index = idToIndex(vid);
      // The caller's set serves as the grey set, so indexes already in it are neither entered nor
      // counted and every entered index is added; repeated calls with one set therefore count each
      // vertex at most once. Example: sizes 1, 4 and 2 reachable from vid with none marked give 7.
      return ((Integer)dfs(new Visitor()
      {
         int total;

         public void enterNode(int v, int depth)
         {
            total += vertexSizes.get(v);
         }

         public Object result()
         {
            return new Integer(total);
         }
      }, index, set)).intValue();
   }

   PrintClient client;

   public void setPrintClient(PrintClient c)
   {
      client = c;
   }

   /**
    * Maps a label to the temp file written by freeze; unfreeze removes the entry and deletes the
    * file.
    */
   HashMap frozenObjects = new HashMap();

   String className()
   {
      return "SimpleGraph";
   }

   public int getSize(int id)
   {
      complete();
      int index = idToIndex(id);
      return vertexSizes.get(index);
   }

   public void setSize(int id, int size)
   {
      complete();
      int index = idToIndex(id);
      vertexSizes.put(index, size);
   }

   public IntEnumeration getChildren(int id)
   {
      int index = idToIndex(id);
      Assert(index >= 0);
      IntEnumeration indexEnum = TreeBitSet.elements(edges.get(index));

      class WrapIntEnumeration implements IntEnumeration
      {
         IntEnumeration delegate;

         WrapIntEnumeration(IntEnumeration e)
         {
            delegate = e;
         }

         public boolean hasMoreElements()
         {
            return delegate.hasMoreElements();
         }

         public Object nextElement()
         {
            // Boxes the translated id, not the raw index.
            return new Integer(nextInt());
         }

         /**
          * Translates each child index to its id through vertexIds, which is in index order only
          * once the graph is complete.
          */
         public int nextInt()
         {
            int index = delegate.nextInt();
            return vertexIds.get(index);
         }

         public void reset()
         {
            delegate.reset();
         }

      }
      return new WrapIntEnumeration(indexEnum);
   }

   public boolean isLeaf(int id)
   {
      return getChildCount(id) == 0;
   }

   public int getChildCount(int id)
   {
      // Before completion, an unknown id creates an empty vertex and so yields 0.
      int index = idToIndex(id);
      return TreeBitSet.numberOfElements(edges.get(index));
   }

   public SimpleGraph newInstance()
   {
      try
      {
         // Uses the runtime class, so subclasses get a subgraph of their own type; any reflective
         // failure yields null.
         return (SimpleGraph)getClass().newInstance();
      }
      catch(Exception e)
      {
         return null;
      }
   }

   public SimpleGraph getSubgraph(int id)
   {
      complete();
      int index = idToIndex(id);
      Assert(index >= 0);
      // Since visitChildAtExit reports every non-deleted child when a node is left, including
      // children already visited, every reachable edge is copied, not only tree edges.
      SimpleGraph graph = (SimpleGraph)dfs(new Visitor()
      {
         SimpleGraph subgraph;
         
         public void init()
         {
            subgraph = SimpleGraph.this.newInstance();
            // Recording parents lets getParents, getDominators and pruneLeaves work on the
            // subgraph.
            subgraph.setRecordParents(true);
         }

         public void visitChildAtExit(int v, int cv)
         {
            int cvid = vertexIds.get(cv);
            int vid = vertexIds.get(v);
            // Adding an existing id only updates its size when sizeMatters is set, so adding both
            // ends for every edge is harmless.
            subgraph.addVertex(cvid, vertexSizes.get(cv));
            subgraph.addVertex(vid, vertexSizes.get(v));
            subgraph.addEdge(vid, cvid);
         }

         public Object result()
         {
            return subgraph;
         }

      }, index);
      // Completing here turns the subgraph's id list into its index table before it is handed out.
      graph.complete();
      log("subgraph returned, size "+graph.size+" our size "+size);
      return graph;
   }
      
   /*
      Assumes that there are only two color, BLACK and WHITE. Tarjan uses a third,
      GREY.  We take a small liberty here by finding GREY nodes, which, by definition
      are unexplored, and because we are *only* interested in the ancestor component of
      our query, find everything except BLACK node.  So basically we know that all
      nodes are either BLACK or WHITE, so we can use our bit set directly.
   */
   int ancestorWithLowestSemi(int node, int[] ancestor, BitSet color, int[] semi, int[] label)
   {
      // Walks up the parent chain while nodes are linked, keeping the node whose label has the
      // lowest depth-first number; the first unlinked node ends the walk and is not considered.
      // The caller passes dfnum as semi, so semi[label[x]] is the number of x's semidominator.
      int u = node;
      while (color.get(node))
      {
         if (semi[label[node]] < semi[label[u]])		//  3:  if semi[u] > semi[v] then
            u = node;						//  4:    u = v;
         node = ancestor[node];					//  5:  v = ancestor[v];
      }
      return u;							//  6: return u;
   }
      
   /*
      Combines tree rooted at v to u-ancestor forest
   */
   void link(int v, int w, BitSet color)			//  1: procedure link(v,w)
   {								//  2:  begin
      // The parent array already serves as the ancestor links, so linking only marks w as joined
      // for ancestorWithLowestSemi.
      color.set(w);						//  3:     ancestor[w] = v;
   }								//  4:  end; 

   TreeBitSet findDominators(int root, int node)
   {
      // The result holds indexes, not ids: the chain of immediate dominators from node up to the
      // root, node excluded, ended by the root's idom of -1. Example: chain 7 to 3 to 0 with 0 as
      // root yields {3, 0}.
      calculateImmediateDominators(root);
      int ni = idToIndex(node);
      TreeBitSet set = new TreeBitSet();
      int p = idom[ni];
      while (p >= 0)
      {
         set.set(p);
         p = idom[p];
      }
      return set;
   }

   /**
    * Immediate dominator per index, -1 for the root; filled once by calculateImmediateDominators
    * and kept for later calls.
    */
   int[] idom;

   void calculateImmediateDominators(int root)
   {
      // idom is computed only once, so later calls return here whatever root they pass.
      if (idom != null)
         return;
      
      log("begin calculateImmediateDominators");
      complete();
      root = idToIndex(root);
     
      // arrays used by dominator algorithm
      idom = new int[size];
      int[] dfnum = new int[size];			//  3:   dfnum[v] = 0; ancestor[v] = 0;	
      int[] vertex = new int[size];			//  4:   bucket[v] = {}; label[v] = v;
      int[] parent = new int[size];			//  5:   semi[v] = 0;
      // pre holds per index a TreeBitSet handle of predecessors met during the walk, and bucket
      // holds per semidominator the vertices awaiting their idom.
      int[] pre = new int[size];
      int[] label = new int[size];
      int[] bucket = new int[size];
      BitSet color = new BitSet();

      for (int i = 0; i < size; i++)
      {
         // -1 marks both an unset idom and an unset label.
         idom[i] = -1;
         label[i] = -1;
      }

      class AssignDfnum extends Visitor
      {
         /**
          * Numbering starts at 1 because the root, entered directly rather than as a child, keeps
          * dfnum 0.
          */
         int N = 1;
         int[] dfnum;
         int[] vertex;
         int[] parent;
         int[] pre;

         AssignDfnum(int[] dfnum, int[] vertex, int[] parent, int[] pre)
         {
            this.dfnum = dfnum;
            this.vertex = vertex;
            this.parent = parent;
            this.pre = pre;
         }

         /**
          * Called for every non-deleted edge v to cv; only the first sighting (atEntry) numbers cv
          * and makes v its tree parent, while every sighting adds v to cv's predecessors.
          */
         public void visitChild(int v, int cv, boolean atEntry, int depth)
         {
            if (atEntry)
            {
               dfnum[cv] = N;
               vertex[N] = cv;
               parent[cv] = v;
               N++;
            }
            pre[cv] = TreeBitSet.set(pre[cv], v);
         }

         public Object result()
         {
            return null;
         }
      }   

      // After this walk vertex[n] is the index numbered n for each number handed out; the root is
      // never reported as a child, hence the assignment below.
      dfs(new AssignDfnum(dfnum, vertex, parent, pre), root);

      // XXX a quick hack to let it get to semi[root]
      vertex[0] = root;

      /*
         process vertices in reverse depth-first order, computing semidominators
      */
      for (int w = size-1; w >= 0; w--)
      {
         // w is a depth-first number; going from the highest number down means every vertex
         // numbered above wv already has its semidominator in label.
         int wv = vertex[w];
         if (wv == root)
            continue;
         int p = parent[wv];
         int s = p;       					// semi[wv] = parent[wv];
         IntEnumeration iter = TreeBitSet.elements(pre[wv]);
         while (iter.hasMoreElements())				// 18: for each v in pre[w] do
         {	
            int v = iter.nextInt();
            // A predecessor numbered after wv contributes the label of its linked ancestor with
            // the lowest semidominator instead of itself.
            int u;
            if (dfnum[v] <= dfnum[wv])				// 19:   if dfnum[v] <= dfnum[w] then       (* v is ancestor of w *)
            {
               u = v;						// 20:      u = v
            }
            else						// 21:   else
               u = label[ancestorWithLowestSemi(v, parent, color, dfnum, label)];

            if (dfnum[u] < dfnum[s])				// 22:    if semi[u] < semi[wv]
               s = u;						// 23:       s = u;
         }							// 24: semi[w] = s;
         // label doubles as semi: it holds the semidominator index, and comparisons use that
         // index's dfnum.
         label[wv] = s;						// 25: label[w] = s;
         bucket[s] = TreeBitSet.set(bucket[s], wv);		// 27: bucket[s].union(w); 
         link(p, wv, color);					// 28: link(parent[wv], w);
         iter = TreeBitSet.elements(bucket[p]); 		// 29: for each v in bucket(parent[w]) do
         while (iter.hasMoreElements())
         {
            int v = iter.nextInt();
            int u = ancestorWithLowestSemi(v, parent, color, dfnum, label);
            // Equal labels mean the path minimum has the same semidominator as v, so parent p is
            // v's idom; otherwise v's idom equals u's and is deferred with the high bit set, which
            // makes the stored value negative and so distinct from any final index.
            if (label[u] == label[v])				// 33:    if semi[u] < dfnum[parent[w]]       (* prop. 4 *)
               idom[v] = p;					// 34:      idom[v] = parent[w]
            else
               idom[v] = u | 0x80000000;			// 35:    else idom[v] = u                    (* lemma 4 *)
         }							// 36: bucket[parent[w]] = {};
         // Zeroing after freeing leaves the bucket as an empty handle for later TreeBitSet.set
         // calls.
         TreeBitSet.free(bucket[p]);
         bucket[p] = 0;
      }

      // step 38: resolve deferred immediate dominators
      for (int i = 0; i < size; i++) 
      {
         // u is a tree ancestor of wv and so numbered lower; going in increasing number means its
         // idom is final when copied. Example: a stored 5 with the high bit set is masked to 5 and
         // replaced by idom[5].
         int wv = vertex[i];
         if (wv == root)
            continue;
         if (idom[wv] >= 0)
            continue;
         Assert(idom[wv] != -1);
         idom[wv] = idom[idom[wv] & 0x7fffffff];
      }  
      // pre handles are released only now, since the semidominator loop reads them for every
      // vertex.
      for (int i = 0; i < size; i++) 
         TreeBitSet.free(pre[i]);
   }
      
   public int id(int index)
   {
      // Serves as an index-to-id lookup once the graph is complete.
      return vertexIds.get(index);
   }

   String getMemberIds(int set)
   {
      // Returns the ids of a TreeBitSet handle's indexes as decimal numbers separated by single
      // spaces, for example "5 9 12".
      String s = "";
      boolean first = true;
      IntEnumeration iter = TreeBitSet.elements(set);
      while (iter.hasMoreElements())
      {
         int v = iter.nextInt();
         if (first)
            s = "" + id(v);
         else
            s = s + " " + id(v);
         first = false;
      }
      return s;
   }

   /*
      this does a pessimistic, simplistic iterative solution, with no 
      heuristics. It is, therefore, far less efficient than it could be.
   */
   public TreeBitSet getDominators(int root, int x)
   {
      // Each dominator set is the intersection of the parents' sets plus the vertex itself, so
      // setRecordParents(true) must have been called before the edges were added.
      complete();
      root = idToIndex(root);
      Assert(root >= 0);

      // find reverse postorder
      IntegerArray reversePostOrder = (IntegerArray)dfs(new Visitor()
      {
         IntegerArray reversePostOrder = new IntegerArray();

         public void exitNode(int node)
         {
            reversePostOrder.add(node);
         }

         public Object result()
         {
            return reversePostOrder;
         }

      }, root);

      int[] dom = new int[size];
      // The root dominates only itself; every other index starts with the full set 0 to size-1,
      // which shrinks as intersections are taken.
      dom[root] = TreeBitSet.set(0, root);
      BitSet pending = new BitSet ();
     
   
      for (int i = 0; i < size; i++)
      {
         if (i == root)
            continue;
         // pending marks indexes whose set may still change; all start pending.
         pending.set(i);
         dom[i] = TreeBitSet.setAll(0, size);
      }

      int change;
      int changes = 0;
      int topPass = 0;
      do
      {
         change = 0;
         for (int i = size-1; i >= 0; i--)
         {
            if (i == root)
               continue;
            // Parent sets hold indexes, as stored by addEdge and addVertex.
            int p = parents.get(i); 
            boolean parentsArePending = false;
            IntEnumeration iter = TreeBitSet.elements(p);
            while (iter.hasMoreElements())
            {
               if (pending.get(iter.nextInt()))
               {
                  parentsArePending = true;
                  break;
               }
            }
            // After the first pass, a vertex whose parents are all settled cannot change and is
            // skipped.
            if (topPass > 0 && !parentsArePending)
               continue;
            int tmp = -1;
            iter = TreeBitSet.elements(p);
            while (iter.hasMoreElements())
            {
               int np = iter.nextInt();
               // tmp of -1 means no parent seen yet; the first parent's set is cloned so the
               // intersection leaves dom[np] untouched. Example: parent sets {0,2} and {0,3} give
               // {0}, then i is added.
               if (tmp == -1)
                  tmp = TreeBitSet.clone(dom[np]);
               else
                  tmp = TreeBitSet.and(tmp, dom[np]);
            }
            // A vertex with no parents ends up dominated only by itself.
            if (tmp == -1)
               tmp = 0;
            tmp = TreeBitSet.set(tmp, i);
            // A changed set replaces the old one and keeps i pending so its children are
            // recomputed; an unchanged one is freed and i settles. The loop stops after a pass
            // with no change.
            if (!TreeBitSet.equals(dom[i], tmp))
            {
               TreeBitSet.free(dom[i]);
               dom[i] = tmp;
               change = 1;
               changes++;
               pending.set(i);
            }
            else
            {
               TreeBitSet.free(tmp);
               pending.clear(i);
            }
         }
         topPass++;
      } while(change != 0);

      TreeBitSet result = new TreeBitSet();
      // x is translated only here; the returned set holds indexes and leaves x itself out.
      x = idToIndex(x);
      IntEnumeration iter = TreeBitSet.elements(dom[x]);
      while (iter.hasMoreElements())
      {
         int v = iter.nextInt();
         if (v == x)
            continue;
         result.set(v);
      }
      return result;
   }

   public int[] getReferences(int id)
   {
      complete();
      int index = idToIndex(id);
      Assert(index >= 0);
      int set = edges.get(index);
      // Sized from the set so the array holds exactly one id per child index.
      int[] refs = new int[TreeBitSet.numberOfElements(set)];
      int k = 0;
      IntEnumeration iter = TreeBitSet.elements(set);
      while (iter.hasMoreElements())
      {
         int cindex = iter.nextInt();
         refs[k++] = vertexIds.get(cindex);
      }
      return refs;
   }

   void freeze(Object obj, String label)
   {
      log("freeze "+label);
      try
      {
         // Writes obj by Java serialization to a new temp file remembered under label; obj and
         // everything it references must be serializable, and any failure becomes an Error.
         // Freezing again under the same label replaces the map entry.
         File f = File.createTempFile("tmp", ".freeze"); 
         FileOutputStream fos = new FileOutputStream(f);
         try
         {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(obj);
            os.close();
         }
         finally
         {
            fos.close();
         }
         frozenObjects.put(label, f);
         log("freeze "+label+" complete");
      }
      catch(Exception e)
      {
         throw new Error("Error freezing object: "+e);
      }
   }

   Object unfreeze(String label)
   {
      log("unfreeze "+label);
      try
      {
         // An unknown label yields a null file, so the stream constructor throws and the Error
         // below is raised.
         File f = (File)frozenObjects.get(label);
         FileInputStream fis = new FileInputStream(f);
         Object obj;
         try
         {
            ObjectInputStream is = new ObjectInputStream(fis);
            obj = is.readObject();
            is.close();
         }
         finally
         {
            fis.close();
         }
         // The entry and file are removed only after a successful read, so each frozen object can
         // be unfrozen once.
         frozenObjects.remove(label);
         f.delete();
         log("unfreeze "+label+" complete");
         return obj;
      }
      catch(Exception e)
      {
         throw new Error("Error unfreezing object: "+e);
      }
   }

   void addEdgeByIndex(int from, int to)
   {
      // Works on indexes directly and, unlike addEdge, records no parent.
      edges.put(from, TreeBitSet.set(edges.get(from), to));
   }

   public void addEdge(int from, int to)
   {
      // Both ids are resolved first, which before completion creates vertices for unseen ids, from
      // before to.
      int i = idToIndex(from);
      int ci = idToIndex(to);
      edges.put(i, TreeBitSet.set(edges.get(i), ci));
      if (recordParents)
         parents.put(ci, TreeBitSet.set(parents.get(ci), i));
   }

   void flushCache()
   {
      if (indexCache == null)
         return;

      // Each cached id and its index are appended, then the pair is re-sorted by id so later
      // searches in idToIndex find them, and the cache is dropped.
      Integer[] indexes = (Integer[])indexCache.keySet().toArray(new Integer[0]); 
      for (int i = 0; i < indexes.length; i++)
      {
         Integer ndx = (Integer)indexCache.get(indexes[i]);
         vertexIndexes.add(ndx);
         vertexIds.add(indexes[i]);
      }
      vertexIds.sort(vertexIndexes);
      indexCache = null;
   }

   public void complete()
   {
      if (complete)
         return;
      // Flushing first puts every id into the arrays; sorting by index then leaves vertexIds in
      // index order, after which the build-time pairing in vertexIndexes is dropped.
      flushCache();
      vertexIndexes.sort(vertexIds);
      vertexIndexes = null;
      complete = true;
      // Indexes never passed to addVertex, such as ones created only as edge targets, are reported
      // when verbose; the check runs only if some vertex came through addVertex.
      if (isValid != null) {
        for (int i=0; i < size; i++)
          if ((!isValid.get(i)) && (verbose()))
            System.out.println("warning: found invalid ref 0x" + hex(vertexIds.get(i)));
      }
   }

   void createSlot()
   {
      // Every new index gets an empty edge set, an empty parent set when parents are recorded, and
      // a size of 1.
      edges.add(0);
      if (recordParents)
         parents.add(0);
      vertexSizes.add(1);
   }

   public int idToIndex(int id)
   {
      if (complete)
      {
         // The first lookup after completion builds a sorted copy of the ids with each one's
         // index, since vertexIds is now in index order.
         if (orderedVertexIds == null)
         {
            orderedVertexIds = new IntegerArray();

            vertexIndexes = new IntegerArray();
            for (int i = 0; i < vertexIds.size(); i++)
            {
               orderedVertexIds.add(vertexIds.get(i));
               vertexIndexes.add(i);
            }
            orderedVertexIds.sort(vertexIndexes);
         }
         // Unknown ids are no longer created after completion; some callers assert on the -1.
         int index = orderedVertexIds.indexOf(id);
         if (index == -1)
         {
            System.out.println("warning! could not find id "+hex(id));
            return -1;
         }
         return vertexIndexes.get(index);
      }

      // estimate where the id lies within the range seen so far
      int hint = -1;
      if (size > 0)
      {
         // Example: ids seen from 100 to 300 with size 10 give id 200 a hint of 5.
         hint = (int)(((float)id-lowestId)/((float)highestId-lowestId)*size);
      }

      int index = vertexIds.indexOf(id, hint);
      if (index == -1)
      {
         Integer oid = new Integer(id);
         if (indexCache == null)
            indexCache = new HashMap();

         Integer ndx = (Integer)indexCache.get(oid);
         if (ndx == null)
         {
            createSlot();
            // The next index follows all flushed and cached ones; for example 3 flushed and 2
            // cached ids give index 5. createSlot runs first so the per-index arrays already hold
            // that slot.
            int newIndex = vertexIds.size() + indexCache.size(); 
            ndx = new Integer(newIndex);
            indexCache.put(oid, ndx);
  
            // flush the cache once it holds this many entries
            if (indexCache.size() == 500000)
               flushCache();

            if (id < lowestId)
               lowestId = id;
            else if (id > highestId)
               highestId = id;
            size++;
         }
         index = ndx.intValue();
      }
      else
      {
         // A match in the flushed arrays is a sorted position, which vertexIndexes turns into the
         // index.
         index = vertexIndexes.get(index);
      }
      return index;
   }

   public void setRecordParents(boolean recordParents)
   {
      // Replaces parents with a new empty store, so call this before any vertex is created;
      // createSlot adds parent slots only while the flag is set.
      this.recordParents = recordParents;
      parents = new Edges();
   }

   public int[] getParents(int id)
   {
      Assert(recordParents);
      complete();
      int index = idToIndex(id);
      // Parent handles hold indexes, each translated to its id below.
      int set = parents.get(index);
      int[] refs = new int[TreeBitSet.numberOfElements(set)];
      int k = 0;
      IntEnumeration iter = TreeBitSet.elements(set);
      while (iter.hasMoreElements())
      {
         int pindex = iter.nextInt();
         refs[k++] = vertexIds.get(pindex);
      }
      return refs;
   }

   public int pruneLeaves()
   {
      Assert(recordParents);
      complete();
      int pruned = 0;

      // Each index with an empty parent set, one that no recorded edge points to, gets its parent
      // handle set to 0 and its id replaced by -1 as a marker; the count of such indexes is
      // returned, while edges and sizes are kept.
      for (int i = 0; i < size; i++)
      {
         int set = parents.get(i);
         if (TreeBitSet.numberOfElements(set) == 0)
         {
            IntEnumeration iter = TreeBitSet.elements(set);
            while (iter.hasMoreElements())
            {
               iter.nextInt();
            }

            parents.put(i, 0);
            vertexIds.put(i, -1);	// not pretty, but will do !
            pruned++;
         }
      }
      return pruned;
   }

   // find-roots only
   void setValid(int index)
   {
      // Created on first use, so complete warns about invalid references only once some vertex
      // came through addVertex.
      if (isValid == null)
        isValid = new BitSet();
      isValid.set(index);
   }

   public void addToVertex(int id, int size)
   {
      // Before completion an unseen id is created first; with the default size of 1, adding 4 to a
      // fresh vertex leaves 5.
      int ndx = idToIndex(id);
      int oldSize = vertexSizes.get(ndx);
      vertexSizes.put(ndx, oldSize+size);
   }

   public void addVertex(int id, int size)
   {
      int index = idToIndex(id);
      // Without sizeMatters the slot keeps its current size, 1 unless set otherwise.
      if(sizeMatters)
           vertexSizes.put(index, size);
      setValid(index);
   }

   public void addVertex(int id, int[] children, int size)
   {
      int ndx = idToIndex(id);
      if(sizeMatters)
           vertexSizes.put(ndx, size);
      // Children are merged into any edges the vertex already has, so repeated calls accumulate
      // rather than replace.
      int set = edges.get(ndx);
      for (int i = 0; i < children.length; i++)
      {
         int cndx = idToIndex(children[i]);
         set = TreeBitSet.set(set, cndx);
         if (recordParents)
         {
            parents.put(cndx, TreeBitSet.set(parents.get(cndx), ndx));
         }
      }
      edges.put(ndx, set);
      setValid(ndx);
   }

   public void deleteTree(int index)
   {
      // Takes an index, not an id; every vertex reachable from it that is not yet deleted is
      // marked on exit, and later walks skip it.
      complete();
      dfs(new Visitor()
      {
         public void exitNode(int v)
         {
            deleted.set(v);
         }
      }, index);
   }

   // evaluate over all elements in the heap
   Object dfs(Visitor visit)
   {
      // One grey set across all start indexes enters each vertex once over the whole walk, with
      // init and result called once around it.
      BitSet grey = new BitSet();
      Stack enums = new Stack();
      IntegerStack stack = new IntegerStack();
      visit.init();
      for (int i = 0; i < size; i++)
      {
         dfs(visit, enums, stack, grey, i);
      }
      return visit.result();
   }

   public Object dfs(Visitor visit, int node)
   {
      // A fresh grey set means everything reachable from node is visited regardless of earlier
      // walks.
      return dfs(visit, node, new BitSet());
   }

   // evaluate over a given index
   Object dfs(Visitor visit, int node, BitSet grey)
   {
      // The caller's grey set is updated in place, which reachFrom uses to accumulate across
      // calls.
      Stack enums = new Stack();
      IntegerStack stack = new IntegerStack();
      visit.init();
      dfs(visit, enums, stack, grey, node);
      return visit.result();
   }

   /**
    * Holds one depth-first walk as two parallel stacks, node indexes and their child enumerations,
    * so dfs and dfsCompare can advance it a step at a time.
    */
   class Stepper
   {
      Visitor		visitor;
      Stack		enums;
      IntegerStack	stack;
      BitSet		grey;
      int		initialNode;

      Stepper(Visitor visitor, Stack enums, IntegerStack stack, 
                             BitSet grey, int initialNode)
      {
         this.visitor = visitor;
         this.enums = enums;
         this.stack = stack;
         this.grey = grey;
         this.initialNode = initialNode;
         // A start node that is grey or deleted leaves both stacks empty, so the walk ends at
         // once.
         if (!grey.get(initialNode) && !deleted.get(initialNode))
            enterNode(initialNode);
      }

      void enterNode(int node)
      {
         // The enumeration is null for a node without children, which the main loop treats as a
         // node to leave.
         IntEnumeration elements = SimpleGraph.this.elements(visitor, node);
         visitor.enterNode(node, stack.depth());
         stack.push(node);
         enums.push(elements);
         // Marking grey on entry rather than exit keeps cycles from re-entering a node still on
         // the stack.
         grey.set(node);
      }

      void exitNode()
      {
         visitor.exitNode(currentNode());
         stack.pop();
         enums.pop();
      }

      boolean hasMoreElements()
      {
         return !stack.empty();
      }

      int currentNode()
      {
         return stack.peek();
      }

      String id()
      {
         return hex(vertexIds.get(currentNode()));
      }

      IntEnumeration children()
      {
         return (IntEnumeration)enums.peek();
      }

      boolean childAlreadyVisited(int child)
      {
         // Deleted children count as visited and are not reported to the visitor.
         if (deleted.get(child))
            return true;

         // Every other edge is reported, with atEntry true only for the first sighting of child.
         visitor.visitChild(currentNode(), child, !grey.get(child), stack.depth());
         return grey.get(child);
      }
   }
      
   Object dfs(Visitor visit, Stack enums, IntegerStack stack, 
                 BitSet grey, int initial)
   {
      Assert(complete);
      Stepper step = new Stepper(visit, enums, stack, grey, initial);
      while (step.hasMoreElements())
      { 
         // Each iteration either descends into one new child or leaves the current node; an
         // already-visited child only advances the enumeration and the loop repeats.
         IntEnumeration c = step.children();
         boolean exitNode = true;
         if (c != null)
         {
            // depth is stack.depth(), because next push not yet done 
            if (!visit.continueSearch(step.currentNode(), stack.depth()) || !c.hasMoreElements())
            {
               // leaving this node: report every child on the way out
               c.reset();
               // The enumeration was reset, so children taken earlier are reported too; when
               // continueSearch is false the remaining children are reported but never entered.
               while (c.hasMoreElements())
               {
                  int child = c.nextInt(); 
                  if (deleted.get(child))
                     continue;
                  visit.visitChildAtExit(step.currentNode(), child);
               }
            }
            else
            {
               int child = c.nextInt();
               if (step.childAlreadyVisited(child))
                  continue;
               step.enterNode(child);
               exitNode = false;
            }
         }

         // A null enumeration also ends here, with no visitChildAtExit calls.
         if (exitNode)
            step.exitNode();
      }
      return visit.result();
   }

   boolean dfsCompare(CompareVisitor visit, int node1, int node2)
   {
      /* REVISIT handle deleted stuff ? */
      BitSet grey = new BitSet();
      node1 = idToIndex(node1);
      node2 = idToIndex(node2);

      // Both walks share one grey set, so a vertex entered by either walk counts as visited for
      // the other.
      Stepper step1 = new Stepper(visit, new Stack(), new IntegerStack(), grey, node1);
      Stepper step2 = new Stepper(visit, new Stack(), new IntegerStack(), grey, node2);

      visit.init();
      while (step1.hasMoreElements() || step2.hasMoreElements())
      { 
         // One walk finishing before the other means the shapes differ.
         if (!step1.hasMoreElements() || !step2.hasMoreElements())
            return false;

         IntEnumeration c1 = step1.children();
         IntEnumeration c2 = step2.children();

         // pop when both current nodes have no children; a null on one side only is a mismatch
         // below.
         boolean pop = (c1 == null) && (c2 == null);
         boolean continueSearch = (c1 != null) || (c2 != null);

         if (pop)
         {
            step1.exitNode();
            step2.exitNode();
         }
         else if (c1 != null || c2 != null)
         {
            // A child set on one side only, or one side running out of children first, makes the
            // graphs unequal.
            if (c1 == null || c2 == null || c1.hasMoreElements() != c2.hasMoreElements())
            {
               return false;
            }

            // The visitor can stop descent at this pair, in which case both nodes are left
            // together.
            continueSearch = visit.continueSearch(step1.currentNode(), step2.currentNode());
            if (continueSearch && c1.hasMoreElements())
            {
               int child1 = c1.nextInt(); 
               int child2 = c2.nextInt(); 

               boolean child1NotYetSeen = step1.childAlreadyVisited(child1) == false;
               boolean child2NotYetSeen = step2.childAlreadyVisited(child2) == false;
               
               // if they are not both going to be visited now, then
               // either one visit is going to short circuit, or both
               // were seen previously
               if (child1NotYetSeen != child2NotYetSeen)
               {
                  return false;
               }

               // Both new: enter them together and let the visitor compare the pair; both seen:
               // move on to the next pair of children.
               if (child1NotYetSeen)
               {
                  step1.enterNode(child1);
                  step2.enterNode(child2);
                  if (!visit.compare(step1.currentNode(), step2.currentNode()))
                  {
                     return false;
                  }
               }
               continue;
            }
            else
            {
               step1.exitNode();
               step2.exitNode();
            }
         }
      }
      // Both walks ended together with every entered pair accepted.
      return true;
   }

   IntEnumeration elements(Visitor visit, int index)
   {
      IntEnumeration elements = null;
      int set = edges.get(index);
      // A node without an edge set gets a null enumeration, which dfs reads as no children.
      if (set != 0)
      {
         elements = TreeBitSet.elements(set);
         // When the visitor asks, children are reordered by its getCount value for each index.
         if (visit.sort())
         {
            SortedIntEnumeration sortedElements = new SortedIntEnumeration();
            while (elements.hasMoreElements())
            {
               int cindex = elements.nextInt();
               sortedElements.add(cindex, visit.getCount(cindex));
            }
            sortedElements.sort();
            elements = sortedElements;
         }
      }
      return elements;
   }

   void random(int seed, int maxNodes, int maxEdges)
   {
      // The same seed and bounds always give the same graph: ids 1 to maxNodes, then maxEdges
      // edges between distinct random ids, where a repeated pair still counts toward maxEdges
      // though the edge set is unchanged.
      Random r = new Random(seed);
      for (int i = 1; i <= maxNodes; i++)
      {
         // Size 0 is stored only when sizeMatters is set.
         addVertex(i, 0);
      }
      int nodes = 0;
      while (nodes < maxEdges)
      {
         int n = r.nextInt(maxNodes)+1;
         int m = r.nextInt(maxNodes)+1;
         if (n == m)
            continue;
         addEdge(n, m);
         nodes++;
      }
      complete();
   }

   public Vertex getVertex(int id)
   {
      // Before completion an unseen id creates a vertex; afterwards it yields index -1.
      return new Vertex(this, idToIndex(id));
   }
}
