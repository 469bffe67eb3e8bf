/**
 * Grid A* over MapScreen cells. findPath stores the start and goal and runs search. search keeps
 * moving the cheapest open node into closedList, stops when that node is the goal, and otherwise
 * expands up to eight neighbours. openList is a min-heap on f kept by siftUp and popMin.
 * closedList only grows, so parents are stored as closedList indices, and buildPath follows them
 * back from the goal. path stays null when the heap empties without reaching the goal.
 */
public final class PathFinder {
    private int startX;
    private int startY;
    private int goalX;
    private int goalY;
    public int[][] openList;
    public int[][] closedList;
    public int[][] path;
    private static PathFinder instance = null;

    public static PathFinder getInstance() {
        if (instance == null) instance = new PathFinder();
        return instance;
    }

    public final int[][] findPath(int sx, int sy, int gx, int gy) {
        this.startX = sx;
        this.startY = sy;
        this.goalX = gx;
        this.goalY = gy;
        return search();
    }

    // Nodes are {x, y, g, h, parentIndex, f}; openList is a binary heap starting at index 1.
    private final int[][] search() {
        this.path = (int[][]) null;
        this.openList = new int[2][];
        int h = hCost(this.startX, this.startY);
        this.openList[0] = new int[0];
        this.openList[1] = new int[]{this.startX, this.startY, 0, h, 0, h};
        this.closedList = new int[0][];
        // The loop ends at the goal or when only the unused slot 0 is left.
        while (this.openList.length > 1) {
            pushOpen();
            // i is the index of the node just closed, and it becomes the parent index of every
            // neighbour expandNode adds.
            int i = this.closedList.length - 1;
            if (this.closedList[i][0] == this.goalX && this.closedList[i][1] == this.goalY) {
                buildPath();
                break;
            }
            expandNode(i);
        }
        this.openList = (int[][]) null;
        this.closedList = (int[][]) null;
        return this.path;
    }

    private void buildPath() {
        this.path = new int[0][];
        this.path = resizeArray(this.path, 0, 1);
        this.path[this.path.length - 1] = this.closedList[this.closedList.length - 1];
        while (true) {
            // Only the start node has g 0, since every step adds at least 10, so g 0 means the
            // start has been prepended.
            if (this.path[0][2] == 0) break;
            this.path = resizeArray(this.path, 0, 1);
            // Each step puts the parent of path[1] at the front. For example, goal c5 with parent
            // c2, whose parent is the start c0, gives [c0, c2, c5].
            this.path[0] = this.closedList[this.path[1][4]];
        }
        this.startX = this.goalX;
        this.startY = this.goalY;
    }

    private void expandNode(int i) {
        int n = this.closedList[i][0];
        int ny = this.closedList[i][1];
        int nUp = 0;
        int nDown = 0;
        int nLeft = 0;
        int nRight = 0;
        int nBotRight = 0;
        int nBotLeft = 0;
        
        int cx, cy;
        
        // UP
        cx = n; cy = ny - 1;
        // Straight moves are bounds-checked against 0 and mapRows or mapCols; the flags record
        // which ones passed.
        if (cy >= 0 && isWalkable(cx, cy)) {
            nUp = 1;
            // relaxNode runs first, so a cell already in the heap only gets its cost lowered; a
            // new cell is added only if it is also absent from closedList.
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }
        
        // DOWN
        cx = n; cy = ny + 1;
        if (cy < MapScreen.mapRows && isWalkable(cx, cy)) {
            nDown = 1;
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }
        
        // LEFT
        cx = n - 1; cy = ny;
        if (cx >= 0 && isWalkable(cx, cy)) {
            nLeft = 1;
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }
        
        // RIGHT
        cx = n + 1; cy = ny;
        if (cx < MapScreen.mapCols && isWalkable(cx, cy)) {
            nRight = 1;
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }
        
        // TOP_LEFT
        cx = n - 1; cy = ny - 1;
        // A diagonal is tried only when both straight cells beside it passed, which also keeps it
        // inside the grid bounds.
        if (nUp != 0 && nLeft != 0 && isWalkable(cx, cy)) {
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }

        // TOP_RIGHT
        cx = n + 1; cy = ny - 1;
        if (nUp != 0 && nRight != 0 && isWalkable(cx, cy)) {
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }

        // BOT_RIGHT
        cx = n + 1; cy = ny + 1;
        if (nDown != 0 && nRight != 0 && isWalkable(cx, cy)) {
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }

        // BOT_LEFT
        cx = n - 1; cy = ny + 1;
        if (nDown != 0 && nLeft != 0 && isWalkable(cx, cy)) {
            if (relaxNode(cx, cy, i) && isOpen(cx, cy)) addNode(cx, cy, i);
        }
    }

    /**
     * Returns false if (x, y) is already in the heap. In that case its g, parent and f are lowered
     * and it is sifted up when the route through parent is cheaper. Returns true if the cell is
     * not in the heap.
     */
    private boolean relaxNode(int x, int y, int parent) {
        for (int k = this.openList.length - 1; k > 0; k--) {
            if (this.openList[k][0] == x && this.openList[k][1] == y) {
                int g;
                if ((g = gCost(x, y, parent)) < this.openList[k][2]) {
                    this.openList[k][2] = g;
                    this.openList[k][4] = parent;
                    this.openList[k][5] = this.openList[k][2] + this.openList[k][3];
                    siftUp(k);
                }
                return false;
            }
        }
        return true;
    }

    private boolean isOpen(int x, int y) {
        for (int k = this.closedList.length - 1; k >= 0; k--) {
            if (this.closedList[k][0] == x && this.closedList[k][1] == y) return false;
        }
        return true;
    }

    /**
     * A neighbour is used only when MapScreen.isBlocked returns true for it.
     */
    private static boolean isWalkable(int x, int y) {
        MapScreen.getInstance();
        return MapScreen.isBlocked(x, y);
    }

    private void addNode(int x, int y, int parent) {
        this.openList = resizeArray(this.openList, this.openList.length, 1);
        int g = gCost(x, y, parent);
        int h = hCost(x, y);
        this.openList[this.openList.length - 1] = new int[]{x, y, g, h, parent, g + h};
        siftUpLast();
    }

    private final void siftUpLast() {
        siftUp(this.openList.length - 1);
    }

    /**
     * The last element replaces the root and its old slot is dropped. The new root then swaps with
     * its smaller child until heap order holds. With one node left, the heap shrinks to slot 0 and
     * the loop exits at once.
     */
    private final void popMin() {
        int last = this.openList.length - 1;
        this.openList[1] = this.openList[last];
        this.openList = resizeArray(this.openList, last, -1);
        int n = this.openList.length - 1;
        int i = 1;
        int c;
        while (true) {
            c = i << 1;
            if (c > n) break;
            int m = c + 1;
            c = m > n || this.openList[c][5] < this.openList[m][5] ? c : m;
            if (this.openList[i][5] <= this.openList[c][5]) break;
            int[] tmp = this.openList[i];
            this.openList[i] = this.openList[c];
            this.openList[c] = tmp;
            i = c;
        }
    }

    private final void siftUp(int i) {
        for (int k = i; k > 1; k >>= 1) {
            int p = k >> 1;
            if (this.openList[k][5] >= this.openList[p][5]) break;
            int[] tmp = this.openList[k];
            this.openList[k] = this.openList[p];
            this.openList[p] = tmp;
        }
    }

    /**
     * The step costs 14 diagonally and 10 straight, so a parent with g 20 gives 34 or 30.
     */
    private final int gCost(int x, int y, int parent) {
        int px = this.closedList[parent][0];
        int py = this.closedList[parent][1];
        int pg = this.closedList[parent][2];
        if (px - x != 0 && py - y != 0) return pg + 14;
        return pg + 10;
    }

    /**
     * Manhattan distance times 10, matching the step costs; 3 columns and 4 rows away gives 70.
     */
    private final int hCost(int x, int y) {
        return Math.abs(this.goalX - x) * 10 + Math.abs(this.goalY - y) * 10;
    }

    /**
     * A positive delta opens delta null slots at n; a negative delta removes -delta entries
     * starting at n. For example, length 4, n 4, delta 1 gives length 5 with slot 4 null.
     */
    public static final int[][] resizeArray(int[][] arr, int n, int delta) {
        int length = arr.length;
        int[][] src = arr;
        int[][] dst = new int[length + delta][];
        System.arraycopy(src, 0, dst, 0, n);
        if (delta > 0) System.arraycopy(src, n, dst, n + delta, length - n);
        else System.arraycopy(src, n - delta, dst, n, length + delta - n);
        return dst;
    }

    private void pushOpen() {
        this.closedList = resizeArray(this.closedList, this.closedList.length, 1);
        // This copy must happen before popMin, which overwrites slot 1.
        this.closedList[this.closedList.length - 1] = this.openList[1];
        popMin();
    }
}
