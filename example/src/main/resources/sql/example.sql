-- The example's data in jdbc/glastgen
insert into applications values (1, 'Monitoring', 'MON', '/monitoring', 'index.jsp');
insert into applications values (2, 'Trending', 'TRD', '/trending', 'trend.jsp');

insert into datainfo (ID, AppID, Name, Title, Path, LogYAxis, type, metadata)
  values (901, 1, 'triggerRate', 'Trigger rate', '/rates/trigger', 'Y', 'hep.aida.IHistogram1D', 'unit=Hz; run=1');
insert into datainfo (ID, AppID, Name, Title, Path, LogYAxis, type, metadata)
  values (902, 1, 'deadTime', 'Dead time', '/rates/dead', 'N', 'hep.aida.IHistogram1D', 'unit=percent');
insert into datainfo (ID, AppID, Name, Title, Path, LogYAxis, type, metadata)
  values (903, 2, 'temperature', 'Temperature', '/house/temperature', 'N', 'hep.aida.IHistogram2D', 'unit=C');

insert into datagroups (GROUPID, APPID, GROUPNAME, DESCSHORT, OWNER, OPERATOR) values (904, 1, 'Rates', 'All rates', 'system', 'OR');
insert into groupleaf values (905, 901, 904);
insert into groupleaf values (906, 902, 904);

insert into datalinks (LINKID, linkname, STARTAPPID, ENDAPPID, FROMFK, OWNER) values (907, 'related', 1, 1, 901, 'system');
insert into linkleaf values (908, 902, 907);
