-- Tables of the jdbc/glastgen data source (Oracle; H2 stands in with MODE=Oracle)
create sequence DATAINFOPK;

create table applications (
  APPID number(10) primary key,
  APPLICATION varchar2(100) not null,
  SHORTNAME varchar2(50),
  URL varchar2(250),
  PAGE varchar2(250)
);

create table datainfo (
  ID number(10) primary key,
  AppID number(10) not null references applications(APPID),
  Name varchar2(250) not null,
  Title varchar2(250),
  Path varchar2(500),
  Label varchar2(250),
  XAxisLabel varchar2(250),
  YAxisLabel varchar2(250),
  Style varchar2(250),
  Description varchar2(1000),
  LogYAxis varchar2(1) default 'N' not null,
  type varchar2(100),
  metadata varchar2(1000)
);

create table datagroups (
  GROUPID number(10) primary key,
  APPID number(10) not null references applications(APPID),
  GROUPNAME varchar2(250) not null,
  DESCSHORT varchar2(250),
  DESCLONG varchar2(1000),
  OWNER varchar2(100),
  OPERATOR varchar2(50),
  PARENTGROUP number(10)
);

create table groupleaf (
  leafid number(10) primary key,
  dataid number(10) not null,
  groupid number(10) not null
);

create table datalinks (
  LINKID number(10) primary key,
  linkname varchar2(250),
  STARTAPPID number(10) not null references applications(APPID),
  ENDAPPID number(10) not null references applications(APPID),
  FROMFK number(10) not null,
  TOGROUPID number(10),
  OWNER varchar2(100)
);

create table linkleaf (
  id number(10) primary key,
  dataid number(10) not null,
  linkid number(10) not null
);

-- Hosts whose requests bypass the CAS login
create table tomcat_servers (
  host varchar2(250) primary key
);

-- Saved preferences beans, as java.beans XML
create table preferences (
  username varchar2(100) not null,
  name varchar2(100) not null,
  bean clob,
  primary key (username, name)
);
