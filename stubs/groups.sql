-- Schema of the stand-in group server: the groups, and the friends in each group.
CREATE TABLE grp (name VARCHAR(64) PRIMARY KEY, owner VARCHAR(128), pub INT, dt BIGINT);
CREATE TABLE friends (grp VARCHAR(64), friend VARCHAR(128), lat DOUBLE, lng DOUBLE, date BIGINT, PRIMARY KEY (grp, friend));
