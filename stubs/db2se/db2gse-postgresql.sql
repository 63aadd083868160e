-- Stand-in for the DB2 Spatial Extender server (its db2gse schema), on PostgreSQL: the functions
-- that DB2SEDataProvider calls, over PostgreSQL's native path and point types as the geometry
-- column type (a closed path is a polygon, an open path a line, a point a point).
-- A caller runs it once in the database that holds the layer's tables:
--     psql -h HOST -U USER -d DATABASE -f stubs/db2se/db2gse-postgresql.sql
CREATE SCHEMA IF NOT EXISTS db2gse;

-- well-known text: POLYGON((x y, ...)) with the ring closed, or LINESTRING(x y, ...)
CREATE OR REPLACE FUNCTION db2gse.ST_AsText(g path) RETURNS text AS $$
  SELECT CASE WHEN isclosed(g) THEN 'POLYGON((' || c || ', ' || split_part(c, ',', 1) || '))'
              ELSE 'LINESTRING(' || c || ')' END
  FROM (SELECT regexp_replace(regexp_replace(g::text, '\(([^(),]+),([^(),]+)\)', '\1 \2', 'g'),
                              '^[[(]|[])]$', '', 'g') AS c) s
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION db2gse.ST_AsText(g point) RETURNS text AS $$
  SELECT 'POINT(' || g[0] || ' ' || g[1] || ')'
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION db2gse.ST_SrsId(g path) RETURNS int AS $$ SELECT 1 $$ LANGUAGE sql IMMUTABLE;
CREATE OR REPLACE FUNCTION db2gse.ST_SrsId(g point) RETURNS int AS $$ SELECT 1 $$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION db2gse.ST_Point(x float8, y float8, srs int) RETURNS point AS $$
  SELECT point(x, y)
$$ LANGUAGE sql IMMUTABLE;

-- 1 when the geometry's envelope meets the rectangle
CREATE OR REPLACE FUNCTION db2gse.EnvelopesIntersect(g path, x0 float8, y0 float8, x1 float8, y1 float8,
                                                     srs int) RETURNS int AS $$
  SELECT CASE WHEN box(polygon(pclose(g))) && box(point(x0, y0), point(x1, y1)) THEN 1 ELSE 0 END
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION db2gse.EnvelopesIntersect(g point, x0 float8, y0 float8, x1 float8, y1 float8,
                                                     srs int) RETURNS int AS $$
  SELECT CASE WHEN g <@ box(point(x0, y0), point(x1, y1)) THEN 1 ELSE 0 END
$$ LANGUAGE sql IMMUTABLE;

-- 1 when the point lies in the polygon (or on its edge), on the line or on the point
CREATE OR REPLACE FUNCTION db2gse.ST_Intersects(g path, p point) RETURNS int AS $$
  SELECT CASE WHEN p <@ g THEN 1 ELSE 0 END
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION db2gse.ST_Intersects(g point, p point) RETURNS int AS $$
  SELECT CASE WHEN g ~= p THEN 1 ELSE 0 END
$$ LANGUAGE sql IMMUTABLE;
