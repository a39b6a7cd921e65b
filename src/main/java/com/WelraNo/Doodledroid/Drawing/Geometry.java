/*
 * Integer-point geometry for segment and triangle intersection. segSeg intersects two segments
 * through their slope-intercept lines. triTri runs segSeg over all nine edge pairs, adds any
 * vertex of one triangle that lies inside the other, and collects every point in a TriTriResult.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Point;

/**
 * Reuses scratch fields (edgeA1–edgeB2, segSegResult) on every call, so one instance must not be shared
 * across threads.
 */
public class Geometry {

    private final int epsilon = 0;//Small value used to deal with round off errors.
    Point edgeA1 = new Point(0,0);
    Point edgeA2 = new Point(0, 0);
    Point edgeB1 = new Point(0, 0);
    Point edgeB2 = new Point(0, 0);
    SegSegResult segSegResult = new SegSegResult();

    //SegSeg SegSeg
    public boolean segSeg(Point p1, Point p2, Point p3, Point p4, SegSegResult result)
    {
        float m1,m2,b1,b2,x,y;
        float fE1x = p1.x-p2.x;
        float fE1y = p1.y-p2.y;
        float fE2x = p3.x-p4.x;
        float fE2y = p3.y-p4.y;

        // A vertical edge gets a tiny nonzero run, which gives a huge but finite slope.
        if(fE1x == 0)
            fE1x = .000000001f; //Set these to tiny values to avoid divide by zeros
        if(fE2x == 0)
            fE2x = .000000001f;

        m1 = fE1y/fE1x;
        m2 = fE2y/fE2x;
        b1 = p1.y - (m1*p1.x);
        b2 = p3.y - (m2*p3.x);

        result.pointCount = 0;

        // Equal slope and intercept mean the lines coincide; the result is then up to two distinct
        // endpoints that lie inside the other segment, not a single crossing point.
        if(m1==m2 && b1==b2){

            //Potential Overlap Scenario (Lines look equal based on slope and intercept)
            for(int i=0;i<=3;i++)
            {
                Point pt;
                switch(i)
                {
                    default:
                    case 0:pt = p1;break;
                    case 1:pt = p2;break;
                    case 2:pt = p3;break;
                    case 3:pt = p4;break;
                }

                // Endpoints 0 and 1 come from the first segment and are tested against the second;
                // endpoints 2 and 3 are tested the other way round.
                if(ptInSeg(i<2 ? p3 : p1, (i<2 ? p4 : p2),pt.x,pt.y)   //point in segment.  If the point is in both segments, it's a valid point
                        && (result.pointCount<2)                        //Can only have 2 segment seg points
                        && (result.pointCount==0 || !result.points[result.pointCount-1].equals(pt.x,pt.y)))     //Make sure we're working on a new unique point here.
                {
                    result.points[result.pointCount].x = pt.x;
                    result.points[result.pointCount].y = pt.y;
                    result.pointCount++;
                }
            }

            return result.pointCount>0;
        }

        // A horizontal edge fixes y, and x is solved from the other line's equation.
        if(fE1y==0){
            y = p1.y;
            x = (y-b2)/m2;
        }
        else if(fE2y==0){
            y = p3.y;
            x = (y-b1)/m1;
        }
        else {
            // Example: y=x (m1=1, b1=0) and y=-x+4 (m2=-1, b2=4) give x=(0-4)*-1/2=2 and
            // y=1*2+0=2.
            x = (b1-b2)*-1 / (m1-m2);
            y = m1 * x + b1;
        }

        // The stored point is rounded to the nearest integer, while the containment check below
        // uses the truncated (int) values.
        result.points[0].x = Math.round(x);
        result.points[0].y = Math.round(y);
        result.pointCount = 1;

        return ptInSeg(p1,p2,(int)x,(int)y) && ptInSeg(p3,p4,(int)x,(int)y);
    }
    /**
     * Bounding-box test only: it assumes the point already lies on the segment's line. With
     * epsilon 0, the bounds are inclusive.
     */
    public boolean ptInSeg(Point p1, Point p2, int x, int y){
        return (x >= Math.min(p1.x,p2.x)+epsilon
                && (x <= Math.max(p1.x,p2.x)-epsilon)
                && (y >= Math.min(p1.y,p2.y)+epsilon)
                && (y <= Math.max(p1.y,p2.y)-epsilon));
    }

    //TriangleTriangle Intersection

    public boolean triTri(Triangle triA, Triangle triB, TriTriResult result)
    {
        result.reset();

        int segSegPointCount = 0; //Purely a tally of seg/seg intersection points
        for(int pointA=0;pointA<3;pointA++)
            for(int pointB=0;pointB<3;pointB++){
                edgeA1 = triA.points[pointA];
                edgeA2 = (pointA == 2 ? triA.points[0] : triA.points[pointA+1]);
                edgeB1 = triB.points[pointB];
                edgeB2 = (pointB==2? triB.points[0] : triB.points[pointB+1]);
                if(segSeg(edgeA1, edgeA2, edgeB1, edgeB2, segSegResult))
                {
                    for(int i=0;i<segSegResult.pointCount;i++)
                        segSegPointCount += result.addPoint(segSegResult.points[i]);
                }
            }

        // Checks each triangle's vertices against the other triangle; contained vertices go into
        // the result but not into the seg-seg tally.
        for(int i=0;i<2;i++)
        {
            Triangle tria = (i==0 ? triA : triB);
            Triangle trib = (i==0 ? triB : triA);
            for(int p = 0; p<3;p++){
                if(pointInTriangle(tria.points[p],trib.points[0],trib.points[1],trib.points[2]))
                {
                    result.addPoint(tria.points[p]);
                }
            }
        }

        // A result with three or more points is reordered by untanglePoints, but the method
        // returns true only when the tally exceeds two.
        if(result.getPointCount()>2)
        {
            result.untanglePoints();
            //Only return true if we got more than two seg seg intersections.
            return segSegPointCount>2;
        }
        else
            return false;
    }

    public int sign (Point p1, Point p2, Point p3)
    {
        // Cross product of (p1-p3) and (p2-p3): the sign tells which side of the line through p2
        // and p3 point p1 lies on, and 0 means collinear.
        return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
    }

    public Boolean pointInTriangle (Point pt, Point p1, Point p2, Point p3)
    {
        Boolean b1, b2, b3;

        b1 = sign(pt, p1, p2) < 0.0;
        b2 = sign(pt, p2, p3) < 0.0;
        b3 = sign(pt, p3, p1) < 0.0;

        // Inside when all three signs agree, for either winding. Example: for (1,1) in
        // (0,0),(4,0),(0,4), the signs are 4, 8 and 4, all not negative. A point on an edge gives
        // 0, which is not negative.
        return ((b1 == b2) && (b2 == b3));
    }

    public class Triangle
    {
        public Triangle(){
            for(int i=0;i<3;i++){
                points[i] = new Point(0,0);
            }
        }
        public Point[] points = new Point[3];
        public boolean compare(Triangle tri)
        {
            for(int i=0;i<points.length;i++){
                // Compares Point references, not coordinates.
                if(tri.points[i] != points[i])
                    return false;
            }
            return true;
        }
        @Override
        public String toString()
        {
            String result = "";
            for(Point p : points)
            {
                result += "(x:" + p.x +",y:"+p.y+")";
            }
            return result;
        }
    }
    /**
     * Room for two points, since a collinear overlap yields at most two; pointCount says how many
     * are valid.
     */
    public class SegSegResult
    {
        public SegSegResult(){
            points[0] = new Point(0,0);
            points[1] = new Point(0,0);
        }
        public Point[] points = new Point[2];
        public int pointCount;
    }

}
