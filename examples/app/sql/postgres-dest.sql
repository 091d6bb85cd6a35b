-- Run after postgres.sql on another database: its schema and data then differ from the app's
-- database in each way that Starter -D reports.
SET client_min_messages = warning;
DROP TABLE Audit_Log;
CREATE TABLE Project (PROJECT_ID INTEGER PRIMARY KEY, TITLE VARCHAR(50));
ALTER TABLE Department ALTER COLUMN BUDGET TYPE NUMERIC(12,2), DROP CONSTRAINT Department_UK;
ALTER TABLE Employee ALTER COLUMN NAME TYPE VARCHAR(100), ALTER COLUMN EMAIL SET NOT NULL, ALTER COLUMN STATUS SET DEFAULT 'active',
    DROP CONSTRAINT Employee_FK, ADD CONSTRAINT Employee_FK FOREIGN KEY (DEPT_ID) REFERENCES Department (DEPT_ID);
CREATE INDEX Employee_JOINED_IDX ON Employee (JOINED);
ALTER TABLE SeqGenState DROP CONSTRAINT SeqGenState_PK, ADD CONSTRAINT SeqGenState_PK PRIMARY KEY (SEQNAME, CURRENTBATCHEND);
DELETE FROM Employee WHERE EMP_ID > 290;
INSERT INTO Employee (EMP_ID, DEPT_ID, NAME, EMAIL) SELECT n, 1, 'New ' || n, 'new' || n || '@example.com' FROM generate_series(301, 305) AS n;
UPDATE Employee SET NAME = 'Renamed ' || EMP_ID, EMAIL = 'changed' || EMP_ID || '@example.com' WHERE EMP_ID % 50 = 0;
