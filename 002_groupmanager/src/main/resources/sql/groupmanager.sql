-- Tables of the group manager (Oracle; H2 stands in with MODE=Oracle). The web application runs
-- this on each connection to its database file, so it creates only what is missing.
create table if not exists profile_user (
  user_name varchar2(50) primary key,
  first_name varchar2(100),
  last_name varchar2(100),
  email varchar2(250),
  slac_username varchar2(50)
);

create table if not exists profile_ug (
  user_id varchar2(50) not null,
  group_id varchar2(100) not null,
  primary key (user_id, group_id)
);
