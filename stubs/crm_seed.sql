-- Seed of the CRM stand-in (stubs/crm_server.py): a few users, accounts, products, visits, orders
-- and questionnaire lines. Dates are relative to the day the server starts.
CREATE TABLE roles (roleid TEXT, rolename TEXT, parentrole TEXT);
INSERT INTO roles VALUES ('H1', 'Direction', 'H1'), ('H2', 'Superviseur Ouest', 'H1::H2'),
  ('H7', 'Délégué pharmacie Ouest', 'H1::H2::H7'), ('H3', 'Délégué médical Ouest', 'H1::H2::H3');

CREATE TABLE users (id TEXT, user_name TEXT, first_name TEXT, last_name TEXT, email1 TEXT, roleid TEXT, groupid TEXT,
  secteur_id TEXT, secteur1_id TEXT, secteur2_id TEXT, secteur3_id TEXT, secteur4_id TEXT);
INSERT INTO users VALUES ('5', 'pharma', 'Amine', 'Haddad', 'pharma@sophal.test', 'H7', '20x3', 'ORAN', '', '', '', ''),
  ('6', 'medecin', 'Sara', 'Bouzid', 'medecin@sophal.test', 'H3', '20x3', 'TLEMCEN', '', '', '', ''),
  ('7', 'superviseur', 'Karim', 'Mansouri', 'superviseur@sophal.test', 'H2', '20x3', 'OUEST', '', '', '', '');
CREATE TABLE user_keys (user_name TEXT, accesskey TEXT);
INSERT INTO user_keys VALUES ('pharma', 'pharma123'), ('medecin', 'medecin123'), ('superviseur', 'superviseur123');

CREATE TABLE accounts (id TEXT, account_no TEXT, accountname TEXT, accounttype TEXT, industry TEXT, rating TEXT,
  ownership TEXT, assigned_user_id TEXT, vm2_id TEXT, vm3_id TEXT, cf_956 TEXT, bill_street TEXT, bill_pobox TEXT,
  bill_code TEXT, cf_992 TEXT, cf_994 TEXT, cf_990 TEXT, cf_996 TEXT, cf_986 TEXT, cf_988 TEXT, modifiedtime TEXT);
INSERT INTO accounts VALUES
  ('11x101', 'ACC101', 'PHARMACIE EL AMEL', 'Pharmacie', 'Pharmacie', 'A', 'Privé', '19x5', '', '', 'Officine', '12 rue Larbi Ben Mhidi', '31000', '31000', 'ORAN', 'ORAN', 'OUEST', 'B01', '35.6971', '-0.6308', datetime('now', 'localtime', '-1 day')),
  ('11x102', 'ACC102', 'PHARMACIE ENNOUR', 'Pharmacie', 'Pharmacie', 'B', 'Privé', '19x5', '', '', 'Officine', '3 boulevard de la Soummam', '', '31100', 'ORAN', 'BIR EL DJIR', 'OUEST', 'B02', '', '', datetime('now', 'localtime', '-1 day')),
  ('11x103', 'ACC103', 'DR BENALI', 'Pharmacie', 'Médecin', 'A', 'Privé', '19x6', '19x5', '', 'Cabinet', '5 rue de la Paix', '', '13000', 'TLEMCEN', 'TLEMCEN', 'OUEST', 'B03', '34.8783', '-1.3150', datetime('now', 'localtime', '-1 day')),
  ('11x104', 'ACC104', 'DR KACI', 'Cardiologue', 'Médecin', 'C', 'Public', '19x6', '', '', 'Hôpital', '1 avenue Emir Abdelkader', '', '13000', 'TLEMCEN', 'MANSOURAH', 'OUEST', 'B03', '', '', datetime('now', 'localtime', '-1 day')),
  ('11x201', 'ACC201', 'GROSSISTE OUEST MED', 'Grossiste', 'Grossiste', '', 'Privé', '19x5', '', '', 'Dépôt', 'Zone industrielle', '', '31000', 'ORAN', 'ES SENIA', 'OUEST', 'B01', '35.6500', '-0.6200', datetime('now', 'localtime', '-1 day')),
  ('11x202', 'ACC202', 'GROSSISTE ALGER DISTRIB', 'Grossiste', 'Grossiste', '', 'Privé', '19x7', '', '', 'Dépôt', 'Rue Hassiba', '', '16000', 'ALGER', 'ALGER CENTRE', 'CENTRE', 'B10', '', '', datetime('now', 'localtime', '-1 day')),
  ('11x301', 'ACC301', 'PHARMACIE DU CENTRE', 'Pharmacie', 'Pharmacie', 'B', 'Privé', '19x7', '', '', 'Officine', 'Rue Didouche Mourad', '', '16000', 'ALGER', 'ALGER CENTRE', 'CENTRE', 'B10', '', '', datetime('now', 'localtime', '-1 day'));

CREATE TABLE products (productid TEXT, product_no TEXT, productname TEXT, cf_862 TEXT, cf_864 TEXT, qtyinstock TEXT,
  discontinued TEXT, unit_price TEXT, path TEXT, attachmentsid TEXT, name TEXT);
-- Text as the real server sends it: UTF-8 read as Latin-1 ("ParacÃ©tamol" for "Paracétamol").
INSERT INTO products VALUES ('1', 'PRO1', 'DOLIPRANE 500MG', 'ParacÃ©tamol', 'ComprimÃ©', '500', '1', '120.00', 'storage/', '11', 'doliprane.png'),
  ('2', 'PRO2', 'AMOXIL 1G', 'Amoxicilline', 'GÃ©lule', '200', '1', '80.00', 'storage/', '12', 'amoxil.png'),
  ('3', 'PRO3', 'VENTOLINE', 'Salbutamol', 'Spray', '0', '0', '300.00', 'storage/', '13', 'ventoline.png');

CREATE TABLE pricebooks (pricebookid TEXT, pricebook_no TEXT, bookname TEXT);
INSERT INTO pricebooks VALUES ('15072', 'PB1', 'Pharmacie'), ('15073', 'PB2', 'Grossiste'), ('15094', 'PB3', 'PPA'), ('15095', 'PB4', 'TR');
CREATE TABLE pricebookproducts (pricebookid TEXT, productid TEXT, listprice TEXT);
INSERT INTO pricebookproducts VALUES ('15072', '1', '110.00'), ('15073', '1', '100.00'), ('15094', '1', '130.00'), ('15095', '1', '125.00'),
  ('15072', '2', '75.00'), ('15073', '2', '70.00'), ('15094', '2', '90.00'), ('15095', '2', '85.00');

CREATE TABLE packs (potentialid TEXT, potential_no TEXT, related_to TEXT, potentialname TEXT, closingdate TEXT,
  sales_stage TEXT, cf_903 TEXT, cf_909 TEXT, cf_917 TEXT, cf_923 TEXT, cf_929 TEXT, cf_935 TEXT, cf_1067 TEXT,
  cf_1097 TEXT, cf_1101 TEXT, cf_1105 TEXT, cf_1109 TEXT, cf_1113 TEXT, cf_1117 TEXT, cf_1121 TEXT, modifiedtime TEXT);
INSERT INTO packs VALUES ('401', 'POT1', '201', 'PACK HIVER', date('now', 'localtime', '+60 day'), 'Prospecting',
  '100', '1000', '0', '0', '0', '0', '0', '5', '10', '0', '0', '0', '0', '0', datetime('now', 'localtime', '-1 day')),
  ('402', 'POT2', '201', 'PACK ETE', date('now', 'localtime', '+60 day'), 'Prospecting',
  '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', datetime('now', 'localtime', '-1 day'));

CREATE TABLE eventstatus (eventstatusid TEXT, eventstatus TEXT);
INSERT INTO eventstatus VALUES ('1', 'Planned'), ('2', 'Held'), ('3', 'Not Held');
CREATE TABLE activitytype (activitytypeid TEXT, activitytype TEXT);
INSERT INTO activitytype VALUES ('1', 'Call'), ('2', 'Mobile Call'), ('3', 'Meeting'), ('4', 'Visite');
CREATE TABLE taskpriority (taskpriorityid TEXT, taskpriority TEXT);
INSERT INTO taskpriority VALUES ('1', 'High'), ('2', 'Medium'), ('3', 'Low');
CREATE TABLE sostatus (sostatusid TEXT, sostatus TEXT);
INSERT INTO sostatus VALUES ('1', 'Created'), ('2', 'Approved'), ('3', 'Delivered'), ('4', 'Cancelled');
CREATE TABLE discounts (cf_1133id TEXT, cf_1133 TEXT);
INSERT INTO discounts VALUES ('1', 'Bon d''achat'), ('2', 'RÃ©duction');

CREATE TABLE events (id TEXT, subject TEXT, activitytype TEXT, location TEXT, date_start TEXT, time_start TEXT,
  due_date TEXT, time_end TEXT, eventstatus TEXT, taskpriority TEXT, parent_id TEXT, contact_id TEXT, description TEXT,
  duo_id TEXT, produit_id TEXT, produit2_id TEXT, produit3_id TEXT, produit4_id TEXT, produit5_id TEXT, cf_1029 TEXT,
  cf_1031 TEXT, cf_1033 TEXT, cf_1035 TEXT, cf_1037 TEXT, assigned_user_id TEXT, modifiedtime TEXT);
INSERT INTO events VALUES
  ('18x1', 'Visite', 'Visite', 'Oran', date('now', 'localtime', '-10 day'), '09:00:00', date('now', 'localtime', '-10 day'), '10:00:00', 'Held', 'Medium', '11x101', '', '', '', '', '', '', '', '', '', '', '', '', '', '19x5', datetime('now', 'localtime', '-1 day')),
  ('18x2', 'Visite', 'Visite', 'Oran', date('now', 'localtime', '-5 day'), '11:00:00', date('now', 'localtime', '-5 day'), '12:00:00', 'Not Held', 'Low', '11x102', '', '', '', '', '', '', '', '', '', '', '', '', '', '19x5', datetime('now', 'localtime', '-1 day')),
  ('18x3', 'Visite', 'Visite', 'Oran', date('now', 'localtime'), '14:00:00', date('now', 'localtime'), '15:00:00', 'Planned', 'High', '11x101', '', '', '', '', '', '', '', '', '', '', '', '', '', '19x5', datetime('now', 'localtime', '-1 day')),
  ('18x4', 'Visite', 'Visite', 'Oran', date('now', 'localtime', '+3 day'), '10:00:00', date('now', 'localtime', '+3 day'), '11:00:00', 'Planned', 'Medium', '11x201', '', '', '', '', '', '', '', '', '', '', '', '', '', '19x5', datetime('now', 'localtime', '-1 day')),
  ('18x5', 'Visite', 'Visite', 'Tlemcen', date('now', 'localtime', '-2 day'), '09:00:00', date('now', 'localtime', '-2 day'), '09:30:00', 'Held', 'Medium', '11x103', '', '', '', '14x1', '', '', '', '', '4', '', '', '', '', '19x6', datetime('now', 'localtime', '-1 day'));

CREATE TABLE salesorders (id TEXT, salesorder_no TEXT, subject TEXT, duedate TEXT, cf_854 TEXT, potential_id TEXT,
  bill_city TEXT, bill_code TEXT, bill_country TEXT, bill_pobox TEXT, bill_state TEXT, bill_street TEXT, cf_1125 TEXT,
  cf_1131 TEXT, cf_1127 TEXT, cf_1129 TEXT, cf_1133 TEXT, sostatus TEXT, account_id TEXT, contact_id TEXT,
  description TEXT, pre_tax_total TEXT, hdnSubTotal TEXT, hdnGrandTotal TEXT, assigned_user_id TEXT, modifiedtime TEXT);
INSERT INTO salesorders VALUES ('6x501', 'SO1', '', date('now', 'localtime', '-5 day'), 'GROSSISTE OUEST MED', '', 'ORAN', '31000',
  'OUEST', '', 'ORAN', '12 rue Larbi Ben Mhidi', '', '', '', '', '', 'Created', '11x101', '', '', '600', '600', '600',
  '19x5', datetime('now', 'localtime', '-1 day')),
  ('6x502', 'SO2', '', date('now', 'localtime', '-2 day'), 'GROSSISTE ALGER DISTRIB', '', 'ORAN', '31100', 'OUEST', '', 'ORAN',
  '3 boulevard de la Soummam', '', '', '', '', '', 'Approved', '11x102', '', '', '150', '150', '150', '19x5',
  datetime('now', 'localtime', '-1 day'));
CREATE TABLE salesorder_lines (salesorder_id TEXT, productid TEXT, listprice TEXT, quantity TEXT);
INSERT INTO salesorder_lines VALUES ('6x501', '14x1', '120.00', '3'), ('6x501', '14x2', '80.00', '3'),
  ('6x502', '14x2', '75.00', '2');

CREATE TABLE formulaires (id_formulaire TEXT, nom_formulaire TEXT, date_debut TEXT, date_fin TEXT, id_produit TEXT,
  specialite TEXT, type TEXT, visible_pour TEXT, type_formulaire TEXT, obligatoire TEXT, id_ligne_formulaire TEXT,
  question TEXT, choix1 TEXT, choix2 TEXT, choix3 TEXT, choix4 TEXT, choix5 TEXT, choix6 TEXT, choix7 TEXT, choix8 TEXT,
  choix9 TEXT, choix10 TEXT);
INSERT INTO formulaires VALUES
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'CHOIXMULTIPLES', '1', '1', 'Quels produits avez-vous en stock ?', 'Doliprane', 'Amoxil', 'Ventoline', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'CHOIXUNIQUE', '1', '2', 'Le produit se vend-il bien ?', 'Oui', 'Non', '', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'NOMBRE', '0', '3', 'Combien de boîtes par mois ?', '', '', '', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'PARAGRAPHE', '0', '4', 'Remarques', '', '', '', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'POURCENTAGE', '0', '5', 'Part de marché', 'Sophal', 'Autres', '', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'PICKLISTGROSSISTE', '0', '6', 'Grossiste habituel', '', '', '', '', '', '', '', '', '', ''),
  ('1', 'EnquÃªte officine', date('now', 'localtime', '-30 day'), date('now', 'localtime', '+30 day'), '1', 'Pharmacie', 'Visite', 'H7|H3', 'POURCENTAGE', '1', '7', 'Part des génériques', 'Sophal', 'Autres', '', '', '', '', '', '', '', ''),
  ('2', 'EnquÃªte grossiste', date('now', 'localtime'), date('now', 'localtime'), '1', 'Grossiste', 'Visite', 'H7', 'NOMBRE', '0', '1', 'Commandes par mois ?', '', '', '', '', '', '', '', '', '', '');

CREATE TABLE result_lignes_formulaire (id_formulaire TEXT, id_ligne_formulaire TEXT, reponse1 TEXT, reponse2 TEXT,
  reponse3 TEXT, reponse4 TEXT, reponse5 TEXT, reponse6 TEXT, reponse7 TEXT, reponse8 TEXT, reponse9 TEXT,
  reponse10 TEXT, autres TEXT, accountid TEXT, user_id TEXT);
