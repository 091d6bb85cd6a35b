-- The app's database as it differs from conf/Sample/data-dictionary.xml: no Project table, an extra
-- table Audit_Log, an extra column Employee.NICKNAME, NAME of Employee 150 long instead of 100,
-- another default of Employee.STATUS and no index Employee_NAME_IDX.
SET client_min_messages = warning;
DROP TABLE IF EXISTS Employee, Department, Project, Audit_Log, SeqGenState;
CREATE TABLE SeqGenState (SEQNAME VARCHAR(100) NOT NULL, CURRENTBATCHEND BIGINT NOT NULL, CONSTRAINT SeqGenState_PK PRIMARY KEY (SEQNAME));
CREATE TABLE Department (DEPT_ID BIGINT NOT NULL, NAME VARCHAR(100) NOT NULL, BUDGET DOUBLE PRECISION,
    CONSTRAINT Department_PK PRIMARY KEY (DEPT_ID), CONSTRAINT Department_UK UNIQUE (NAME));
CREATE TABLE Employee (EMP_ID BIGINT NOT NULL, DEPT_ID BIGINT NOT NULL, NAME VARCHAR(150) NOT NULL, EMAIL VARCHAR(200),
    STATUS VARCHAR(20) DEFAULT 'inactive', ACTIVE BOOLEAN DEFAULT true, JOINED DATE, NICKNAME VARCHAR(50),
    CONSTRAINT Employee_PK PRIMARY KEY (EMP_ID),
    CONSTRAINT Employee_FK FOREIGN KEY (DEPT_ID) REFERENCES Department (DEPT_ID) ON DELETE CASCADE);
CREATE INDEX Employee_FK_IDX ON Employee (DEPT_ID);
CREATE TABLE Audit_Log (LOG_ID BIGINT PRIMARY KEY, MESSAGE VARCHAR(255));
INSERT INTO Department VALUES (1, 'Sales', 1000.5), (2, 'Research', 2500), (3, 'Support', NULL);
INSERT INTO Employee (EMP_ID, DEPT_ID, NAME, EMAIL, JOINED)
    SELECT n, n % 3 + 1, 'Employee ' || n, 'user' || n || '@example.com', DATE '2020-01-01' + n FROM generate_series(1, 300) AS n;
