declare variable $doc external;
<total n="{count(/report/line)}" sum="{sum($doc/report/line/@cost)}"/>
